package dev.frameback.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ShortBuffer;

import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;

/**
 * The export's own audio device, as the sound engine's reload reaches it through LibraryMixin
 * while an export wants it, on LWJGL's OpenAL Soft: what plays is rendered at 48 kHz stereo
 * int16 into the export's buffer.
 */
class ExportAudioTest {
    @Test
    void loopbackDeviceRendersWhatPlays() {
        long device = ExportAudio.openLoopbackDevice();
        assertNotEquals(0L, device);
        assertTrue(ExportAudio.opened);
        long context = ExportAudio.createLoopbackContext(device);
        assertNotEquals(0L, context);
        // The engine's part once the device and context are open: make it current, load the calls.
        ALC10.alcMakeContextCurrent(context);
        AL.createCapabilities(ALC.createCapabilities(device));
        try {
            assertEquals(ExportAudio.SAMPLE_RATE, ALC10.alcGetInteger(device, ALC10.ALC_FREQUENCY));
            ShortBuffer tone = BufferUtils.createShortBuffer(48_000);
            for (int i = 0; i < 48_000; i++) tone.put(i, (short) (12_000 * Math.sin(2 * Math.PI * 440 * i / 48_000.0)));
            int buffer = AL10.alGenBuffers();
            AL10.alBufferData(buffer, AL10.AL_FORMAT_MONO16, tone, 48_000);
            int source = AL10.alGenSources();
            AL10.alSourcei(source, AL10.AL_BUFFER, buffer);
            AL10.alSourcePlay(source);

            // One frame's share at 60 fps: 800 sample frames of 2 channels, 2 bytes each.
            byte[] out = new byte[48_000 * 4];
            assertEquals(800 * 4, ExportAudio.render(800, out));
            assertTrue(ExportAudio.peak > 30, "peak " + ExportAudio.peak);
            assertNull(ExportAudio.silentReason());
            AL10.alDeleteSources(source);
            AL10.alDeleteBuffers(buffer);
        } finally {
            ALC10.alcMakeContextCurrent(0L);
            ALC10.alcDestroyContext(context);
            ALC10.alcCloseDevice(device);
        }
    }
}
