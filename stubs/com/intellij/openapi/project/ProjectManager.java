// Замена IntelliJ Platform: ProjectManager.
package com.intellij.openapi.project;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ProjectManager {
    private static final ProjectManager INSTANCE = new ProjectManager();
    private final List<Project> open = new CopyOnWriteArrayList<>();

    public static ProjectManager getInstance() { return INSTANCE; }

    public Project[] getOpenProjects() { return open.toArray(new Project[0]); }

    /**
     * Only records the project; nothing is loaded and projects never close.
     */
    public void openProject(Project project) { open.add(project); }
}
