// Замена IntelliJ Platform: IdeFocusManager.
package com.intellij.openapi.wm;

public final class IdeFocusManager {
    private static final IdeFocusManager GLOBAL = new IdeFocusManager();
    /**
     * Set by hand here; the platform tracks window focus itself.
     */
    private volatile IdeFrame lastFocused;

    public static IdeFocusManager getGlobalInstance() { return GLOBAL; }

    public IdeFrame getLastFocusedFrame() { return lastFocused; }

    /** Окно получило фокус. */
    public void setLastFocusedFrame(IdeFrame frame) { lastFocused = frame; }
}
