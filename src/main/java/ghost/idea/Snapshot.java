/*
 * Builds the JSON "state" message for the peer program. It holds whether the IDE is active and,
 * for the selected text editor of the focused project, the file, language, caret, selection,
 * visible lines, error highlights and full text. state() picks the project, asks editor() for the
 * nested object, and also returns the file and document modification stamp, so callers can compare
 * later snapshots. The JSON is assembled by hand, with Json.quote for strings.
 */
package ghost.idea;

import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.impl.DocumentMarkupModel;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.IdeFocusManager;
import com.intellij.openapi.wm.IdeFrame;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Снимок состояния IDE, который уезжает sotto.
 */
final class Snapshot {

    /** Документы длиннее не шлём. */
    private static final int MAX_LENGTH = 1_000_000;

    /**
     * Applied after sorting, so the 20 lowest-line errors are the ones kept.
     */
    private static final int MAX_ERRORS = 20;

    private Snapshot() {}

    /** Готовое сообщение, открытый файл и метка изменения его документа. */
    record State(String json, Project project, VirtualFile file, long stamp) {}

    /**
     * The JSON and the returned file and stamp come from the same selected editor. With no project
     * or no editor, the JSON has "editor":null, file is null and stamp is 0.
     */
    static State state() {
        // активна ли IDE
        boolean active = ApplicationManager.getApplication().isActive();
        Project project = focusedProject();
        Editor editor = project == null ? null
                : FileEditorManager.getInstance(project).getSelectedTextEditor();
        String json = "{\"type\":\"state\",\"active\":" + active
                + ",\"editor\":" + editor(project, editor) + "}";
        VirtualFile file = null;
        long stamp = 0;
        // file and stamp are filled even when editor() returned null for an oversized document, so
        // the record can carry a file that the JSON omits.
        if (editor != null && !editor.isDisposed()) {
            Document document = editor.getDocument();
            file = FileDocumentManager.getInstance().getFile(document);
            stamp = document.getModificationStamp();
        }
        return new State(json, project, file, stamp);
    }

    /** Проект последнего окна в фокусе, иначе первый открытый. */
    private static Project focusedProject() {
        IdeFrame frame = IdeFocusManager.getGlobalInstance().getLastFocusedFrame();
        Project project = frame == null ? null : frame.getProject();
        // A disposed project from the focused frame falls through to the open-project list.
        if (project != null && !project.isDisposed()) return project;
        Project[] open = ProjectManager.getInstance().getOpenProjects();
        return open.length > 0 ? open[0] : null;
    }

    private static String editor(Project project, Editor editor) {
        // Returns the literal JSON null for no project, no editor, a disposed editor, a document
        // over MAX_LENGTH characters, or a document without a backing file.
        if (project == null || editor == null || editor.isDisposed()) return "null";
        Document document = editor.getDocument();
        if (document.getTextLength() > MAX_LENGTH) return "null";
        VirtualFile file = FileDocumentManager.getInstance().getFile(document);
        if (file == null) return "null";

        LogicalPosition caret = editor.getCaretModel().getLogicalPosition();
        String selection = editor.getSelectionModel().getSelectedText();

        // Sized for the full text plus room for the other fields.
        var out = new StringBuilder(document.getTextLength() + 512);
        out.append("{\"project\":").append(Json.quote(project.getName()));
        out.append(",\"file\":").append(Json.quote(relative(project, file)));
        out.append(",\"language\":").append(Json.quote(file.getFileType().getName()));
        out.append(",\"caret\":{\"line\":").append(caret.line + 1)
                .append(",\"column\":").append(caret.column + 1).append('}');
        // getSelectedText gives null when nothing is selected, and that null is passed to
        // Json.quote as it is.
        out.append(",\"selection\":").append(Json.quote(selection));
        out.append(",\"visible\":").append(visible(editor));
        out.append(",\"stamp\":").append(document.getModificationStamp());
        out.append(",\"errors\":[");
        // Each entry is an already-serialized JSON object, so joining them with commas forms the
        // array body.
        List<String> errors = errors(project, document);
        out.append(String.join(",", errors));
        out.append(']');
        out.append(",\"text\":").append(Json.quote(document.getText()));
        return out.append('}').toString();
    }

    /**
     * Ошибки из уже готовой подсветки документа: без повторов, по порядку строк, не больше
     * {@link #MAX_ERRORS}.
     */
    static List<String> errors(Project project, Document document) {
        // With false, no markup model is created, so a document that has never been highlighted
        // yields an empty list.
        MarkupModel markup = DocumentMarkupModel.forDocument(document, project, false);
        var out = new ArrayList<String>();
        if (markup == null) return out;
        // The key is line plus message, so the same message on two different lines is kept twice.
        var seen = new TreeSet<String>();
        var lines = new ArrayList<int[]>();
        var messages = new ArrayList<String>();
        for (RangeHighlighter h : markup.getAllHighlighters()) {
            HighlightInfo info = HighlightInfo.fromRangeHighlighter(h);
            if (info == null) continue;
            if (info.getSeverity() != HighlightSeverity.ERROR) continue;
            String text = info.getDescription();
            if (text == null) continue;
            // Начало подсветки может оказаться за концом документа; зажимаем.
            int offset = Math.min(info.getStartOffset(), document.getTextLength());
            // Converted to a one-based line number.
            int line = document.getLineNumber(offset) + 1;
            if (seen.add(line + ":" + text)) {
                // The line is stored with an index into messages, so sorting keeps each message
                // paired with its line.
                lines.add(new int[]{line, messages.size()});
                messages.add(text);
            }
        }
        // по номеру строки
        lines.sort((a, b) -> Integer.compare(a[0], b[0]));
        for (int[] l : lines) {
            if (out.size() >= MAX_ERRORS) break;
            out.add("{\"line\":" + l[0]
                    + ",\"message\":" + Json.quote(messages.get(l[1])) + "}");
        }
        return out;
    }

    /**
     * Example: base "/p" and path "/p/src/A.java" give "src/A.java". With no base path, or a file
     * outside it, the absolute path is returned.
     */
    static String relative(Project project, VirtualFile file) {
        String base = project.getBasePath();
        String path = file.getPath();
        // The trailing "/" keeps base "/p" from matching a path such as "/p2/x".
        if (base != null && path.startsWith(base + "/")) return path.substring(base.length() + 1);
        return path;
    }

    private static String visible(Editor editor) {
        Rectangle area = editor.getScrollingModel().getVisibleArea();
        if (area.height <= 0) return "null"; // видимой области нет
        // Maps the top and bottom pixel rows of the viewport to one-based logical lines.
        // Subtracting 1 from area.height keeps the bottom row inside the area.
        int from = editor.xyToLogicalPosition(new Point(0, area.y)).line + 1;
        int to = editor.xyToLogicalPosition(new Point(0, area.y + area.height - 1)).line + 1;
        // не дальше последней строки документа
        int last = Math.max(1, editor.getDocument().getLineCount());
        return "{\"from\":" + Math.min(from, last) + ",\"to\":" + Math.min(to, last) + "}";
    }
}
