// Замена IntelliJ Platform: AppLifecycleListener.
package com.intellij.ide;

public interface AppLifecycleListener {
    /** IDE запущена. */
    default void appStarted() {}
}
