// Замена IntelliJ Platform: Logger: журнал идёт в stderr.
package com.intellij.openapi.diagnostic;

public final class Logger {
    private final String name;

    private Logger(String name) { this.name = name; }

    public static Logger getInstance(Class<?> type) { return new Logger(type.getSimpleName()); }

    /**
     * Always printed here; in the platform, debug output is off unless enabled.
     */
    public void debug(String message) { System.err.println("DEBUG " + name + ": " + message); }

    public void info(String message) { System.err.println("INFO " + name + ": " + message); }

    public void warn(String message) { System.err.println("WARN " + name + ": " + message); }
}
