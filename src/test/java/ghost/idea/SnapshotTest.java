/*
 * Checks the JSON that Snapshot.state builds for the focused project's selected editor, and the
 * error list Snapshot.errors takes from a document's markup. Before each test, a fresh project p
 * in a temp folder gets the focused frame, and the application is made active. open writes a file
 * under src and selects an editor on it; error adds a highlighter carrying an analysis finding.
 */
package ghost.idea;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.impl.DocumentMarkupModel;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.IdeFocusManager;
import com.intellij.openapi.wm.IdeFrame;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

class SnapshotTest {

    @TempDir Path dir;
    private Project project;

    @BeforeEach
    void focus() {
        project = new Project("p", dir.toString());
        IdeFocusManager.getGlobalInstance().setLastFocusedFrame(new IdeFrame(project));
        ApplicationManager.getApplication().setActive(true);
    }

    private Editor open(String name, String text) throws Exception {
        Path file = Files.createDirectories(dir.resolve("src")).resolve(name);
        Files.writeString(file, text);
        // The document comes from FileDocumentManager, so FileDocumentManager.getFile can map it
        // back to its file.
        var editor = new Editor(FileDocumentManager.getInstance().getDocument(new VirtualFile(file.toString())));
        FileEditorManager.getInstance(project).setSelectedTextEditor(editor);
        return editor;
    }

    private static void error(MarkupModel markup, HighlightSeverity severity, String text, int offset) {
        // The finding rides as the highlighter's tooltip, which is where
        // HighlightInfo.fromRangeHighlighter looks for it.
        markup.addHighlighter(new RangeHighlighter(new HighlightInfo(severity, text, offset)));
    }

    @Test
    void stateOfAnOpenEditor() throws Exception {
        Editor editor = open("A.java", "class A {\n  int x;\n}");
        editor.getCaretModel().moveToOffset(12);
        editor.getSelectionModel().setSelection(12, 17);
        error(DocumentMarkupModel.forDocument(editor.getDocument(), project, true), HighlightSeverity.ERROR, "нет ;", 12);
        // stamp is 1 for an unedited document, and visible ends at 3 because the document has only
        // three lines.
        assertEquals("{\"type\":\"state\",\"active\":true,\"editor\":{\"project\":\"p\",\"file\":\"src/A.java\","
                + "\"language\":\"JAVA\",\"caret\":{\"line\":2,\"column\":3},\"selection\":\"int x\","
                + "\"visible\":{\"from\":1,\"to\":3},\"stamp\":1,\"errors\":[{\"line\":2,\"message\":\"нет ;\"}],"
                + "\"text\":\"class A {\\n  int x;\\n}\"}}", Snapshot.state().json());
        // An empty selection gives no selected text, written as null.
        editor.getSelectionModel().setSelection(0, 0);
        assertEquals(true, Snapshot.state().json().contains("\"selection\":null"));
    }

    @Test
    void errorsAreErrorsOncePerLineAndTextSortedClampedAndCapped() {
        var document = new Document("x\ny\n");
        MarkupModel markup = DocumentMarkupModel.forDocument(document, project, true);
        error(markup, HighlightSeverity.ERROR, "b", 2);
        error(markup, HighlightSeverity.ERROR, "a", 99);
        error(markup, HighlightSeverity.ERROR, "b", 3);
        error(markup, HighlightSeverity.ERROR, "b", 0);
        // The warning and the highlighter without a HighlightInfo are left out.
        error(markup, HighlightSeverity.WARNING, "w", 0);
        markup.addHighlighter(new RangeHighlighter("не из анализа"));
        assertEquals("[{\"line\":1,\"message\":\"b\"}, {\"line\":2,\"message\":\"b\"}, {\"line\":3,\"message\":\"a\"}]",
                Snapshot.errors(project, document).toString());

        var many = new Document("x\n".repeat(30));
        markup = DocumentMarkupModel.forDocument(many, project, true);
        for (int line = 29; line >= 0; line--) error(markup, HighlightSeverity.ERROR, "e", 2 * line);
        var errors = Snapshot.errors(project, many);
        assertEquals(20, errors.size());
        assertEquals("{\"line\":20,\"message\":\"e\"}", errors.get(19));
    }

    @Test
    void fileOutsideTheProjectKeepsItsPath() {
        // "/a/b" is a string prefix of "/a/bc" but not its folder, so the path stays absolute.
        assertEquals("/a/bc/A.java", Snapshot.relative(new Project("p", "/a/b"), new VirtualFile("/a/bc/A.java")));
    }

    @Test
    void noUsableEditorGivesNull() throws Exception {
        // This fresh project has no selected editor, so the state has active false and editor
        // null.
        ApplicationManager.getApplication().setActive(false);
        String none = "{\"type\":\"state\",\"active\":false,\"editor\":null}";
        assertEquals(none, Snapshot.state().json());
        // A document not read from a file has no file to report.
        FileEditorManager.getInstance(project).setSelectedTextEditor(new Editor(new Document("x")));
        assertEquals(none, Snapshot.state().json());
        // One character over a million also yields no editor.
        open("Big.txt", "x".repeat(1_000_001));
        assertEquals(none, Snapshot.state().json());
    }
}
