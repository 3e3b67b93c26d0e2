// Замена IntelliJ Platform: Editor: редактор документа с моноширинным шрифтом.
package com.intellij.openapi.editor;

import java.awt.Point;

public final class Editor {
    /** Высота строки и ширина символа, в пикселях. */
    static final int LINE_HEIGHT = 16;
    static final int CHAR_WIDTH = 8;

    private final Document document;
    private final CaretModel caret;
    private final SelectionModel selection;
    private final ScrollingModel scrolling = new ScrollingModel();

    public Editor(Document document) {
        this.document = document;
        caret = new CaretModel(document);
        selection = new SelectionModel(document);
    }

    /** Здесь редактор не освобождается: закрытый просто перестаёт быть выбранным. */
    public boolean isDisposed() { return false; }

    public Document getDocument() { return document; }

    public CaretModel getCaretModel() { return caret; }

    public SelectionModel getSelectionModel() { return selection; }

    public ScrollingModel getScrollingModel() { return scrolling; }

    public LogicalPosition xyToLogicalPosition(Point p) {
        return new LogicalPosition(p.y / LINE_HEIGHT, p.x / CHAR_WIDTH);
    }
}
