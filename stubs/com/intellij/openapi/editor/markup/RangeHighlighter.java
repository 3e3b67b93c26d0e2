// Замена IntelliJ Platform: RangeHighlighter.
package com.intellij.openapi.editor.markup;

public final class RangeHighlighter {
    private final Object tooltip;

    public RangeHighlighter(Object tooltip) { this.tooltip = tooltip; }

    /** Подсказка на полосе ошибок; у подсветки анализа кода — её HighlightInfo. */
    public Object getErrorStripeTooltip() { return tooltip; }
}
