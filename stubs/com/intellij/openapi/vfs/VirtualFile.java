// Замена IntelliJ Platform: VirtualFile: файл на диске.
package com.intellij.openapi.vfs;

import com.intellij.openapi.fileTypes.FileType;

public final class VirtualFile {
    private final String path;

    public VirtualFile(String path) { this.path = path; }

    public String getPath() { return path; }

    /** Тип по расширению: {@code A.java} — JAVA, без расширения — PLAIN_TEXT. */
    public FileType getFileType() {
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return new FileType(dot > 0 ? name.substring(dot + 1).toUpperCase() : "PLAIN_TEXT");
    }
}
