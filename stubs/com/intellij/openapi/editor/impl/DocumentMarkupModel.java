// Замена IntelliJ Platform: DocumentMarkupModel.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.project.Project;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DocumentMarkupModel {
    private static final Map<Document, MarkupModel> ALL = new ConcurrentHashMap<>();

    private DocumentMarkupModel() {}

    /** Подсветка документа; без {@code create} — null, пока её нет. */
    public static MarkupModel forDocument(Document document, Project project, boolean create) {
        // The project is ignored here: one markup model per document, shared by all projects.
        return create ? ALL.computeIfAbsent(document, d -> new MarkupModel()) : ALL.get(document);
    }
}
