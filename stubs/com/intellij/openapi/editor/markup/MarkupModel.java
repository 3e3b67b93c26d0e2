// Замена IntelliJ Platform: MarkupModel.
package com.intellij.openapi.editor.markup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MarkupModel {
    private final List<RangeHighlighter> all = new CopyOnWriteArrayList<>();

    public RangeHighlighter[] getAllHighlighters() { return all.toArray(new RangeHighlighter[0]); }

    /**
     * Takes a ready highlighter; the platform builds them from offsets through
     * addRangeHighlighter.
     */
    public void addHighlighter(RangeHighlighter highlighter) { all.add(highlighter); }
}
