// Stand-in for the host (Minecraft): an Ogg Vorbis decoder. The stand-in decodes nothing.
package net.minecraft.client.sounds;

import it.unimi.dsi.fastutil.floats.FloatConsumer;

import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;

public class JOrbisAudioStream implements AutoCloseable {
    private final InputStream input;

    public JOrbisAudioStream(InputStream input) throws IOException {
        this.input = input;
    }

    public AudioFormat getFormat() {
        return new AudioFormat(44100f, 16, 1, true, false);
    }

    /** Feeds the next decoded samples to {@code output}; false at the end of the stream (at once here). */
    public boolean readChunk(FloatConsumer output) throws IOException {
        return false;
    }

    @Override
    public void close() throws IOException {
        input.close();
    }
}
