// Замена IntelliJ Platform: StatusBar: строка состояния каждого проекта печатается в stdout.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StatusBar {
    private static final Map<Project, String> INFO = new ConcurrentHashMap<>();

    private StatusBar() {}

    /** Строка состояния проекта; null — её ещё не было. */
    public static String getInfo(Project project) { return INFO.get(project); }

    public static final class Info {
        private Info() {}

        public static void set(String text, Project project) {
            INFO.put(project, text);
            System.out.println("[" + project.getName() + "] " + text);
        }
    }
}
