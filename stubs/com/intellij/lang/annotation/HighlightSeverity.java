// Замена IntelliJ Platform: HighlightSeverity.
package com.intellij.lang.annotation;

public final class HighlightSeverity {
    public static final HighlightSeverity ERROR = new HighlightSeverity();
    public static final HighlightSeverity WARNING = new HighlightSeverity();

    /**
     * No name or value here, unlike the platform's severities.
     */
    private HighlightSeverity() {}
}
