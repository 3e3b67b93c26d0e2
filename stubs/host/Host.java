// Пример, который играет роль IntelliJ: открывает проект и файл в замене IntelliJ Platform,
// запускает плагин, как IDE, по его META-INF/plugin.xml и берёт действия пользователя из stdin.
package host;

import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.ide.AppLifecycleListener;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.impl.DocumentMarkupModel;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.IdeFocusManager;
import com.intellij.openapi.wm.IdeFrame;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;

/** {@code host.Host ПАПКА_ПРОЕКТА ФАЙЛ}. */
public final class Host {

    private Host() {}

    public static void main(String[] args) throws Exception {
        Path folder = Path.of(args[0]).toAbsolutePath().normalize();
        Project project = new Project(folder.getFileName().toString(), folder.toString());
        ProjectManager.getInstance().openProject(project);
        var file = new VirtualFile(Path.of(args[1]).toAbsolutePath().normalize().toString());
        Editor editor = new Editor(FileDocumentManager.getInstance().getDocument(file));
        FileEditorManager.getInstance(project).setSelectedTextEditor(editor);
        IdeFocusManager.getGlobalInstance().setLastFocusedFrame(new IdeFrame(project));
        ApplicationManager.getApplication().setActive(true);
        start();
        var in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.split(" ", 2);
            try {
                ApplicationManager.getApplication().runWriteAction(() -> act(project, editor, w[0], w.length > 1 ? w[1] : ""));
            } catch (RuntimeException e) {
                System.err.println("не выполнено: " + line + " (" + e + ")");
            }
        }
        System.exit(0);
    }

    /** Как IntelliJ: создать класс, зарегистрированный в plugin.xml на AppLifecycleListener, и запустить. */
    public static void start() throws Exception {
        // Reads only listener elements with the AppLifecycleListener topic and calls appStarted at
        // once on the caller's thread; IntelliJ subscribes listeners to its message bus and fires
        // appStarted itself.
        var xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(Host.class.getResourceAsStream("/META-INF/plugin.xml"));
        var listeners = xml.getElementsByTagName("listener");
        for (int i = 0; i < listeners.getLength(); i++) {
            var listener = (Element) listeners.item(i);
            if (listener.getAttribute("topic").equals(AppLifecycleListener.class.getName()))
                ((AppLifecycleListener) Class.forName(listener.getAttribute("class"))
                        .getDeclaredConstructor().newInstance()).appStarted();
        }
    }

    private static void act(Project project, Editor editor, String action, String rest) {
        Document document = editor.getDocument();
        var caret = editor.getCaretModel();
        switch (action) {
            case "type" -> {
                String text = rest.replace("\\n", "\n");
                document.insertString(caret.getOffset(), text);
                caret.moveToOffset(caret.getOffset() + text.length());
                // Typing here never replaces selected text and always clears the selection, unlike
                // IntelliJ, where typing over a selection replaces it.
                editor.getSelectionModel().setSelection(0, 0);
            }
            case "caret" -> caret.moveToOffset(offset(document, rest));
            case "select" -> {
                String[] ends = rest.split(" ");
                editor.getSelectionModel().setSelection(offset(document, ends[0]), offset(document, ends[1]));
            }
            // Adds a finding at the start of a 1-based line directly; in IntelliJ such
            // highlighters come from code analysis.
            case "error" -> {
                String[] at = rest.split(" ", 2);
                DocumentMarkupModel.forDocument(document, project, true).addHighlighter(new RangeHighlighter(
                        new HighlightInfo(HighlightSeverity.ERROR, at[1], document.getLineStartOffset(Integer.parseInt(at[0]) - 1))));
            }
            case "inactive", "active" -> ApplicationManager.getApplication().setActive(action.equals("active"));
            case "close" -> FileEditorManager.getInstance(project).setSelectedTextEditor(null);
            default -> throw new IllegalArgumentException("нет такого действия");
        }
    }

    /** Смещение позиции {@code СТРОКА:СТОЛБЕЦ}, с 1. */
    private static int offset(Document document, String position) {
        String[] lc = position.split(":");
        return document.getLineStartOffset(Integer.parseInt(lc[0]) - 1) + Integer.parseInt(lc[1]) - 1;
    }
}
