// Замена IntelliJ Platform: IdeFrame: окно проекта.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

public final class IdeFrame {
    private final Project project;

    public IdeFrame(Project project) { this.project = project; }

    public Project getProject() { return project; }
}
