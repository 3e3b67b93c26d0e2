// Замена IntelliJ Platform: ScrollingModel: окно на 40 строк, прокрученное к началу.
package com.intellij.openapi.editor;

import java.awt.Rectangle;

public final class ScrollingModel {
    ScrollingModel() {}

    public Rectangle getVisibleArea() {
        return new Rectangle(0, 0, 80 * Editor.CHAR_WIDTH, 40 * Editor.LINE_HEIGHT);
    }
}
