// Замена IntelliJ Platform: SelectionModel.
package com.intellij.openapi.editor;

public final class SelectionModel {
    private final Document document;
    private int start;
    private int end;

    SelectionModel(Document document) { this.document = document; }

    public void setSelection(int start, int end) {
        this.start = start;
        this.end = end;
    }

    /** Выделенный текст; null — ничего не выделено. */
    public String getSelectedText() {
        return start == end ? null : document.getText().substring(start, end);
    }
}
