/*
 * End-to-end check of the plugin against a launched Sotto peer. It opens project p with src/A.java
 * selected and focused, and boots the plugin through Host.start as the IDE would. It then reads
 * from the queue got the states Sotto receives, before and after an edit, and finally checks the
 * project's status line.
 */
package ghost.idea;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.IdeFocusManager;
import com.intellij.openapi.wm.IdeFrame;
import com.intellij.openapi.wm.StatusBar;

import host.Host;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import sotto.Sotto;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

class GhostTest {

    @Test
    void pluginSendsTheEditorStateAndItsChanges(@TempDir Path dir) throws Exception {
        Path file = Files.createDirectories(dir.resolve("src")).resolve("A.java");
        Files.writeString(file, "class A {}\n");
        var project = new Project("p", dir.toString());
        // Registered before Host.start so that Ghost.status, which walks the open projects, writes
        // this project's status line.
        ProjectManager.getInstance().openProject(project);
        var document = FileDocumentManager.getInstance().getDocument(new VirtualFile(file.toString()));
        FileEditorManager.getInstance(project).setSelectedTextEditor(new Editor(document));
        IdeFocusManager.getGlobalInstance().setLastFocusedFrame(new IdeFrame(project));
        var got = new LinkedBlockingQueue<String>();
        var sotto = Sotto.launch(List.of(), got::add);
        try {
            Host.start();
            // A first state arrives only once the link is open, since Ghost.tick returns early
            // until then.
            String state = got.poll(30, TimeUnit.SECONDS);
            assertNotNull(state);
            assertTrue(state.contains("\"file\":\"src/A.java\"") && state.contains("\"text\":\"class A {}\\n\""), state);
            // The edit changes the text, so the next tick's JSON differs from the last one sent
            // and is sent again.
            ApplicationManager.getApplication().runWriteAction(() -> document.insertString(0, "// x\n"));
            state = got.poll(10, TimeUnit.SECONDS);
            assertNotNull(state);
            assertTrue(state.contains("\"text\":\"// x\\nclass A {}\\n\""), state);
            assertTrue(StatusBar.getInfo(project).startsWith("подключено к sotto"));
        } finally {
            // Closed in finally so that a failed assertion still ends the Sotto peer.
            sotto.close();
        }
    }
}
