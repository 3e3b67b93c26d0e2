// Замена IntelliJ Platform: FileType.
package com.intellij.openapi.fileTypes;

public final class FileType {
    private final String name;

    public FileType(String name) { this.name = name; }

    public String getName() { return name; }
}
