// Замена IntelliJ Platform: HighlightInfo: находка анализа кода.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.markup.RangeHighlighter;

public final class HighlightInfo {
    private final HighlightSeverity severity;
    private final String description;
    private final int startOffset;

    /**
     * Unlike the platform, which builds findings through a builder, this takes only severity, text
     * and start offset.
     */
    public HighlightInfo(HighlightSeverity severity, String description, int startOffset) {
        this.severity = severity;
        this.description = description;
        this.startOffset = startOffset;
    }

    /** Находка, которую показывает подсветка; null — подсветка не от анализа. */
    public static HighlightInfo fromRangeHighlighter(RangeHighlighter highlighter) {
        return highlighter.getErrorStripeTooltip() instanceof HighlightInfo info ? info : null;
    }

    public HighlightSeverity getSeverity() { return severity; }

    public String getDescription() { return description; }

    public int getStartOffset() { return startOffset; }
}
