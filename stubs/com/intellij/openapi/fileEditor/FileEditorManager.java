// Замена IntelliJ Platform: FileEditorManager: выбранный редактор каждого проекта.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FileEditorManager {
    private static final Map<Project, FileEditorManager> ALL = new ConcurrentHashMap<>();
    /**
     * Set directly here; the platform changes it only by opening and closing editors.
     */
    private volatile Editor selected;

    public static FileEditorManager getInstance(Project project) {
        return ALL.computeIfAbsent(project, p -> new FileEditorManager());
    }

    public Editor getSelectedTextEditor() { return selected; }

    /** Выбрать редактор; null — редактор закрыт. */
    public void setSelectedTextEditor(Editor editor) { selected = editor; }
}
