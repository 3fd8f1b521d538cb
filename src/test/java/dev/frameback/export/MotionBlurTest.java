package dev.frameback.export;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.frameback.FramebackConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class MotionBlurTest {
    /**
     * With a window of one interval and 12 samples per frame, each output frame blends 6 black
     * and 6 white samples. In light (gamma 2.2) that is half of white, which encodes to 186, not
     * the 128 of a plain byte mean; every output frame comes out, opaque, once its samples are in.
     */
    @Test
    void blendsSamplesInLight() {
        FramebackConfig cfg = new FramebackConfig();
        cfg.blurAmount = 1f;
        cfg.blurSamples = 16;
        cfg.blurWeighting = FramebackConfig.BlurWeighting.EQUAL;
        cfg.blurGamma = true;
        MotionBlur blur = new MotionBlur(4, 2, 3, cfg, Integer.MAX_VALUE, 0);
        assertEquals(12, blur.samples);
        List<byte[]> out = new ArrayList<>();
        // Driven the way ExportJob drives it: from the first useful sample, one drawn frame each.
        for (long s = blur.nextUseful(blur.firstSample()); out.size() < 3 && s < 100; s = blur.nextUseful(s + 1)) {
            byte[] frame = new byte[4 * 2 * 4];
            Arrays.fill(frame, (byte) (s % 2 == 0 ? 0 : 255));
            blur.add(frame, s, () -> new byte[4 * 2 * 4], out::add);
            // Frame 0 is done with sample 5, frame 1 with 17, frame 2 with 29.
            assertEquals((int) Math.max(0, Math.floorDiv(s - 5 + 12, 12)), out.size(), "frames out after sample " + s);
        }
        assertEquals(3, out.size());
        for (byte[] f : out)
            for (int i = 0; i < f.length; i++)
                assertEquals(i % 4 == 3 ? 255 : 186, f[i] & 0xFF);
    }
    /** A window narrower than a frame, with the sample count lowered to 3, still puts a sample into every frame. */
    @Test
    void aNarrowWindowWithFewSamplesStillFillsEveryFrame() {
        FramebackConfig cfg = new FramebackConfig();
        cfg.blurAmount = 0.25f;
        cfg.blurWeighting = FramebackConfig.BlurWeighting.EQUAL;
        MotionBlur blur = new MotionBlur(4, 2, 3, cfg, Integer.MAX_VALUE, 3);
        List<byte[]> out = new ArrayList<>();
        for (long s = blur.nextUseful(blur.firstSample()); out.size() < 3 && s < 100; s = blur.nextUseful(s + 1)) {
            byte[] frame = new byte[4 * 2 * 4];
            Arrays.fill(frame, (byte) 255);
            blur.add(frame, s, () -> new byte[4 * 2 * 4], out::add);
        }
        assertEquals(3, out.size());
        for (byte[] f : out)
            for (byte b : f) assertEquals(255, b & 0xFF);
    }
}
