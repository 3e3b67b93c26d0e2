// Замена IntelliJ Platform: Project: папка проекта.
package com.intellij.openapi.project;

public final class Project {
    private final String name;
    private final String basePath;

    public Project(String name, String basePath) {
        this.name = name;
        this.basePath = basePath;
    }

    public String getName() { return name; }

    public String getBasePath() { return basePath; }

    /** Здесь проекты не закрываются. */
    public boolean isDisposed() { return false; }
}
