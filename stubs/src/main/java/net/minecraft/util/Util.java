// Stand-in for the host (Minecraft): platform detection and a millisecond clock; opening a file prints its path.
package net.minecraft.util;

import java.nio.file.Path;
import java.util.Locale;

public final class Util {
    private Util() {
    }

    /** Milliseconds from a monotonic clock. */
    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    public static OS getPlatform() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.contains("win")) return OS.WINDOWS;
        if (name.contains("mac")) return OS.OSX;
        if (name.contains("linux") || name.contains("unix")) return OS.LINUX;
        return OS.UNKNOWN;
    }

    public enum OS {
        LINUX,
        WINDOWS,
        OSX,
        UNKNOWN;

        /** The stand-in has no desktop: the path is printed instead of opened. */
        public void openPath(Path path) {
            System.out.println("open: " + path);
        }

        public void openUri(String uri) {
        }
    }
}
