// Замена IntelliJ Platform: LogicalPosition.
package com.intellij.openapi.editor;

public final class LogicalPosition {
    public final int line;
    public final int column;

    public LogicalPosition(int line, int column) {
        this.line = line;
        this.column = column;
    }
}
