// Замена IntelliJ Platform: FileDocumentManager: документы файлов, прочитанные с диска.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FileDocumentManager {
    private static final FileDocumentManager INSTANCE = new FileDocumentManager();
    private final Map<Document, VirtualFile> files = new ConcurrentHashMap<>();

    public static FileDocumentManager getInstance() { return INSTANCE; }

    /** Файл документа; null — документ не из файла. */
    public VirtualFile getFile(Document document) { return files.get(document); }

    public Document getDocument(VirtualFile file) throws IOException {
        // Each call rereads the disk into a new document; the platform keeps one per file.
        Document document = new Document(Files.readString(Path.of(file.getPath())));
        files.put(document, file);
        return document;
    }
}
