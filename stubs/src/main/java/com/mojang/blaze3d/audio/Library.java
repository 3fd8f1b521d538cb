// Stand-in for the host (Minecraft): the OpenAL audio library wrapper. It has no live device; LibraryMixin's redirects open the export's.
package com.mojang.blaze3d.audio;

import dev.frameback.export.ExportAudio;

import java.nio.IntBuffer;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;

public class Library {
    private long device;
    private long context;

    /** The device handle for {@code name}, else the system default; 0 as there is no audio here. */
    private static long openDeviceOrFallback(String name, String systemDefault) {
        return 0L;
    }

    /** Opens the device and makes a context current on it; the two calls are LibraryMixin's redirects. */
    public void init(String name, boolean hrtf) {
        long d = ExportAudio.wanted() ? ExportAudio.openLoopbackDevice() : 0L;
        device = d != 0L ? d : openDeviceOrFallback(name, null);
        if (device == 0L) return;
        context = ExportAudio.loopback() ? ExportAudio.createLoopbackContext(device)
                : ALC10.alcCreateContext(device, (IntBuffer) null);
        ALC10.alcMakeContextCurrent(context);
        AL.createCapabilities(ALC.createCapabilities(device));
    }

    public void cleanup() {
        if (context != 0L) {
            ALC10.alcMakeContextCurrent(0L);
            ALC10.alcDestroyContext(context);
        }
        if (device != 0L) ALC10.alcCloseDevice(device);
        context = device = 0L;
    }
}
