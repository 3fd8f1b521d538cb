package dev.frameback.api;

import dev.frameback.export.ExportJob;

/**
 * Timers for other mods, passed through Frameback's export timing so that they follow the
 * export's timeline while one is running.
 */
public final class ExportClock {
    private ExportClock() {}

    /** {@code System.nanoTime()}, passed through {@link ExportJob#timerNanos}. */
    public static long nanoTime() {
        // Only differences between two readings are meaningful, as with System.nanoTime; during an
        // export timerNanos decides the value.
        return ExportJob.timerNanos(System.nanoTime());
    }

    /** Whether an export is underway. */
    public static boolean exporting() {
        // Looked up on every call, so it turns false as soon as no job is current.
        return ExportJob.current() != null;
    }
}
