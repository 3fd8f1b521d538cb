package dev.frameback.live;

import it.unimi.dsi.fastutil.floats.FloatArrayList;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.JOrbisAudioStream;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/**
 * Offline mixer for sound recording: renders a {@link SoundTrack} snapshot into one PCM s16le
 * 48 kHz stereo stream, trimmed to the requested time range.
 *
 * <p><b>Spatial:</b> positional mono voices are attenuated linearly with distance to the
 * listener pose and panned by an equal-power law along the listener's right vector. Other mono
 * voices are centered at -3 dB per channel; stereo sources are summed straight to the mix.
 *
 * <p>Resampling is linear; decoding uses {@link JOrbisAudioStream}.
 */
final class AudioMixer {
	/** Output sample rate. */
	static final int RATE = 48000;

	/** A decoded sample buffer in the source's own channel layout and rate. */
	private record Decoded(float[] samples, int channels, int rate) {
		int frames() {
			return samples.length / channels;
		}
	}

	private AudioMixer() {
	}

	/**
	 * Renders the snapshot into {@code out} as s16le stereo.
	 *
	 * @param snap recorded voices and listener poses
	 * @param fromNanos start of the rendered range, on the voices' clock
	 * @param seconds length of the rendered range
	 */
	static void render(SoundTrack.Snapshot snap, long fromNanos, double seconds, Path out)
			throws IOException {
		// For example, 2.5 s gives 120000 frames, stored as 240000 interleaved L/R floats.
		int total = (int) Math.ceil(seconds * RATE);
		float[] mix = new float[total * 2];
		Map<Identifier, Decoded> cache = new HashMap<>();
		for (SoundTrack.Voice v : snap.voices()) {
			try {
				mixVoice(v, snap.poses(), fromNanos, total, mix, cache);
			} catch (IOException | RuntimeException ignored) {
				// a failing voice is skipped, the rest still mix
			}
		}
		try (OutputStream os = new BufferedOutputStream(Files.newOutputStream(out), 1 << 16)) {
			byte[] buf = new byte[1 << 12];
			int n = 0;
			for (float f : mix) {
				// tanh soft-clip for samples outside [-1, 1]
				float s = f > 1f || f < -1f ? (float) Math.tanh(f) : f;
				int v = Math.round(s * Short.MAX_VALUE);
				buf[n++] = (byte) v;
				buf[n++] = (byte) (v >> 8);
				if (n == buf.length) {
					os.write(buf);
					n = 0;
				}
			}
			os.write(buf, 0, n);
		}
	}

	private static void mixVoice(SoundTrack.Voice v, List<SoundTrack.Pose> poses, long from,
			int total, float[] mix, Map<Identifier, Decoded> cache) throws IOException {
		long to = from + (long) (total * 1e9 / RATE);
		long stop = Math.min(v.stopNanos, to);
		if (stop <= from) {
			return; // finished before the range
		}
		// streamed voices are decoded only as far as playback can reach
		double neededSeconds = (stop - v.startNanos) / 1e9 * 2 + 1;
		// Streamed voices decode twice the playback span plus one second, which covers speed
		// factors up to 2; a faster voice runs out of samples and ends early unless it loops.
		Decoded d = v.stream
				? decode(v.path, neededSeconds)
				: cache.computeIfAbsent(v.path, id -> {
					try {
						return decode(id, Double.MAX_VALUE);
					} catch (IOException e) {
						return null;
					}
				});
		if (d == null || d.frames() == 0) {
			return;
		}

		// A voice starting 10 ms after from begins at output sample 480.
		int first = (int) Math.max(0, Math.ceil((v.startNanos - from) / 1e9 * RATE));
		int last = (int) Math.min(total, Math.ceil((stop - from) / 1e9 * RATE));
		double pos = 0; // source frame position
		int keyIdx = 0; // current entry in v.moves
		int poseIdx = 0; // current listener pose
		// Each moves entry is laid out as [0] time in nanos, [1..3] position, [4] gain and [5]
		// speed factor. An empty list throws here, and render then skips the voice.
		double[] key = v.moves.get(0);
		double sourceRatePerSample = (double) d.rate() / RATE;
		// a voice that started before the range begins part-way into its samples
		if (first <= 0 && v.startNanos < from) {
			// For example, a voice that started 0.5 s early at 44100 Hz with speed 1 starts at
			// frame 22050.
			pos = (from - v.startNanos) / 1e9 * d.rate() * key[5];
		}
		int startOut = Math.max(first, 0);
		for (int i = startOut; i < last; i++) {
			long t = from + (long) (i * 1e9 / RATE);
			// advance move and pose cursors every 256 output samples
			if (((i - startOut) & 0xff) == 0) {
				while (keyIdx + 1 < v.moves.size() && v.moves.get(keyIdx + 1)[0] <= t) {
					keyIdx++;
				}
				key = v.moves.get(keyIdx);
				while (poseIdx + 1 < poses.size() && poses.get(poseIdx + 1).nanos() <= t) {
					poseIdx++;
				}
			}

			int frame = (int) pos;
			if (frame >= d.frames()) {
				// A looping voice wraps back into its samples however far past the end pos is;
				// any other voice stops.
				if (v.looping) {
					pos %= d.frames();
					frame = (int) pos;
					if (frame >= d.frames()) {
						return;
					}
				} else {
					return;
				}
			}
			double frac = pos - frame;
			// At the last frame, a looping voice interpolates toward frame 0, and any other voice
			// repeats that last frame.
			int next = frame + 1 < d.frames() ? frame + 1 : (v.looping ? 0 : frame);
			// key[4] = gain
			float gain = (float) key[4];

			float gl;
			float gr;
			// mono gets -3 dB per channel: equal-power centre.
			if (d.channels() == 2 || !v.positional || poses.isEmpty()) {
				gl = gr = d.channels() == 2 ? gain : gain * 0.7071f;
			} else {
				SoundTrack.Pose p = poses.get(poseIdx);
				Vec3 rel = new Vec3(key[1], key[2], key[3]).subtract(p.position());
				double dist = rel.length();
				// linear attenuation down to silence at attenuationDistance
				float att = v.attenuationDistance > 0
						? (float) Math.max(0, 1 - dist / v.attenuationDistance)
						: 1f;
				// pan from the listener's right vector
				double pan = dist < 1e-4 ? 0 : Math.max(-1, Math.min(1, rel.dot(p.right()) / dist));
				// Pan 0 gives sqrt(0.5), about 0.7071, on each side, which matches the centred
				// case. Pan 1 sends everything to the right.
				gl = (float) (gain * att * Math.sqrt((1 - pan) / 2));
				gr = (float) (gain * att * Math.sqrt((1 + pan) / 2));
			}
			// nothing to mix for a fully silent source
			if (gl == 0 && gr == 0) {
				// pos still advances so the voice stays in time once it becomes audible again.
				pos += sourceRatePerSample * key[5];
				continue;
			}

			float[] s = d.samples();
			if (d.channels() == 2) {
				float l = (float) (s[frame * 2] * (1 - frac) + s[next * 2] * frac);
				float r = (float) (s[frame * 2 + 1] * (1 - frac) + s[next * 2 + 1] * frac);
				mix[i * 2] += l * gl;
				mix[i * 2 + 1] += r * gr;
			} else {
				float m = (float) (s[frame] * (1 - frac) + s[next] * frac);
				mix[i * 2] += m * gl;
				mix[i * 2 + 1] += m * gr;
			}
			pos += sourceRatePerSample * key[5];
		}
	}

	private static Decoded decode(Identifier path, double maxSeconds) throws IOException {
		try (InputStream in = Minecraft.getInstance().getResourceManager().open(path);
				JOrbisAudioStream ogg = new JOrbisAudioStream(in)) {
			int channels = ogg.getFormat().getChannels();
			int rate = (int) ogg.getFormat().getSampleRate();
			// A limit of Integer.MAX_VALUE seconds or more means the whole file is decoded.
			long max = maxSeconds >= Integer.MAX_VALUE
					? Long.MAX_VALUE
					: (long) (maxSeconds * rate * channels);
			FloatArrayList samples = new FloatArrayList(1 << 16);
			while (samples.size() < max && ogg.readChunk(samples::add)) {
			}
			// channel count clamped to mono or stereo
			return new Decoded(samples.toFloatArray(), Math.max(1, Math.min(2, channels)), rate);
		}
	}
}
