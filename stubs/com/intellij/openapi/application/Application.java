// Замена IntelliJ Platform: Application: чтение и запись модели IDE идут под одной блокировкой.
package com.intellij.openapi.application;

import com.intellij.openapi.util.Computable;

public final class Application {
    private boolean active;

    public synchronized boolean isActive() { return active; }

    /** Окно IDE получило или потеряло фокус. */
    public synchronized void setActive(boolean active) { this.active = active; }

    /**
     * Reads exclude each other here; IntelliJ runs reads concurrently.
     */
    public synchronized <T> T runReadAction(Computable<T> computation) {
        return computation.compute();
    }

    public synchronized void runWriteAction(Runnable action) { action.run(); }
}
