// Замена IntelliJ Platform: CaretModel: каретка — смещение в документе.
package com.intellij.openapi.editor;

public final class CaretModel {
    private final Document document;
    private int offset;

    CaretModel(Document document) { this.document = document; }

    public int getOffset() { return offset; }

    public void moveToOffset(int offset) { this.offset = offset; }

    public LogicalPosition getLogicalPosition() {
        int line = document.getLineNumber(offset);
        // Column counts characters; the platform widens tabs by the tab size.
        return new LogicalPosition(line, offset - document.getLineStartOffset(line));
    }
}
