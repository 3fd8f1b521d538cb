// Stand-in for the host (Minecraft): the OpenAL audio library wrapper. It opens no device.
package com.mojang.blaze3d.audio;

public class Library {
    /** The device handle for {@code name}, else the system default; 0 as there is no audio here. */
    private static long openDeviceOrFallback(String name, String systemDefault) {
        return 0L;
    }
}
