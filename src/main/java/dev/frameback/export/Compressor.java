package dev.frameback.export;

import dev.frameback.FramebackClient;
import dev.frameback.FramebackConfig;
import dev.frameback.edit.EditList;
import dev.frameback.ui.Island;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Shrinks a saved mp4 to fit a share size, in a background thread. */
public final class Compressor {
	private static final long PROBE_SECONDS = 15;
	private static final long AUDIO_BITRATE = 128_000;
	/**
	 * Allows one shrink at a time. It is cleared in the finally block, so a failed run never
	 * blocks the next one.
	 */
	private static volatile boolean busy;

	private Compressor() {
	}

	/** A copy is reusable when it exists and is newer than the clip's edits. */
	public static boolean usable(Path clip, Path mp4) {
		try {
			if (!Files.exists(mp4)) return false;
			Path edit = EditList.fileFor(clip);
			return !Files.exists(edit)
					|| Files.getLastModifiedTime(mp4).compareTo(Files.getLastModifiedTime(edit)) >= 0;
		} catch (IOException e) {
			return false;
		}
	}

	/** Writes a smaller copy of {@code source} to {@code output}. */
	public static void shrink(Path source, Path output, FramebackConfig.SizeTarget size) {
		shrink(source, output, size, false);
	}

	/** Writes a smaller copy of {@code source} to {@code output}; {@code deleteSource} drops the original when done. */
	public static void shrink(Path source, Path output, FramebackConfig.SizeTarget size, boolean deleteSource) {
		Path ffmpeg = FfmpegEncoder.find();
		if (ffmpeg == null) {
			Island.show(false, Component.translatable("frameback.export.failed"),
					Component.translatable("frameback.share.no_ffmpeg").getString());
			return;
		}
		if (busy) {
			Island.show(false, Component.translatable("frameback.share.busy"), "");
			return;
		}
		busy = true;
		String target = Component.translatable("frameback.settings.export.size." + size.name().toLowerCase(Locale.ROOT)).getString();
		Island.progress(Component.translatable("frameback.share.making", target));
		CompletableFuture.runAsync(() -> {
			try {
				// Decimal megabytes: the 10 MB target is 10,000,000 bytes.
				long limit = (size == FramebackConfig.SizeTarget.DISCORD_10MB ? 10 : 50) * 1_000_000L;
				double seconds = duration(ffmpeg, source);
				if (seconds <= 0) throw new IOException("Couldn't read the clip's length");
				String encoder = FfmpegEncoder.bestEncoder(ffmpeg, FramebackConfig.Codec.H264);
				// Aim 10 percent under the limit on the first try.
				double margin = 0.90;
				// ffmpeg muxes the container from the extension, so keep a real .mp4 on the temp
				Path attemptFile = output.resolveSibling(output.getFileName() + ".tmp.mp4");
				long best = -1;
				// At most three encodes. When none of them fits, the throw below reports the size
				// as too small for the clip.
				for (int attempt = 0; attempt < 3; attempt++) {
					// Bits per second for the whole file, minus the audio. Example: 10 MB over 60
					// s at margin 0.9 gives 1,200,000 - 128,000 = 1,072,000. The 150,000 floor
					// still encodes very long clips, even if the result then fails to fit.
					long video = Math.max(150_000, (long) (limit * 8 * margin / seconds) - AUDIO_BITRATE);
					encode(ffmpeg, encoder, source, attemptFile, video);
					long bytes = Files.size(attemptFile);
					// Keep the fullest copy that fits rather than just any fit.
					if (bytes <= limit && bytes > best) {
						Files.move(attemptFile, output, StandardCopyOption.REPLACE_EXISTING);
						best = bytes;
					}
					// A fit using at least 80% of the limit is good enough. A smaller fit is kept,
					// but the loop retries for a fuller one.
					if (bytes <= limit && bytes >= limit * 0.80) break;
					// Example: 12 MB landed for a 10 MB limit at 0.9 gives 0.9 × 10/12 × 0.93 ≈
					// 0.70. Undershooting raises the margin, up to 1.6.
					margin = Math.min(1.6, margin * limit / bytes * 0.93); // scale the next try by how far this one landed
				}
				Files.deleteIfExists(attemptFile); // an attempt that didn't fit must not linger in the folder
				if (best > 0) {
					// Name + size line tells the player the number matches what's in the folder.
					String detail = output.getFileName() + "  ·  "
							+ String.format(Locale.ROOT, "%.1f MB", best / 1_000_000.0);
					Minecraft.getInstance().execute(() -> Island.show(true,
							Component.translatable("frameback.share.ready", target), detail));
					FramebackClient.LOGGER.info("Frameback: made {} ({} bytes, {})", output, best, encoder);
					return;
				}
				throw new IOException("Still over " + limit / 1_000_000 + " MB; the clip is too long for this size");
			} catch (IOException | RuntimeException e) {
				FramebackClient.LOGGER.warn("Frameback: couldn't make a smaller copy of {}", source, e);
				Minecraft.getInstance().execute(() -> Island
						.show(false, Component.translatable("frameback.export.failed"), String.valueOf(e.getMessage())));
			} finally {
				busy = false;
				// drop the original either way, or it gets listed and shared by mistake
				if (deleteSource) {
					try {
						Files.deleteIfExists(source);
					} catch (IOException ignored) {
					}
				}
			}
		});
	}

	private static void encode(Path ffmpeg, String encoder, Path source, Path output, long videoBitrate)
			throws IOException {
		// Lower the resolution when heavily compressed, or small files smear into soup.
		int maxHeight = videoBitrate < 700_000 ? 480 : videoBitrate < 1_800_000 ? 720 : 1080;
		// The -2 keeps the width even, which yuv420p needs. min(ih, …) never upscales.
		List<String> cmd = new ArrayList<>(List.of(ffmpeg.toString(), "-hide_banner", "-loglevel", "error", "-y",
				"-i", source.toString(), "-vf", "scale=-2:'min(ih," + maxHeight + ")'", "-c:v", encoder, "-b:v",
				Long.toString(videoBitrate), "-maxrate", Long.toString(videoBitrate), "-bufsize",
				Long.toString(videoBitrate * 2), "-pix_fmt", "yuv420p"));
		// Only encoder names starting with "lib" get a preset and a thread cap.
		if (encoder.startsWith("lib")) cmd.addAll(List.of("-preset", "veryfast", "-threads", "2"));
		cmd.addAll(List.of("-c:a", "aac", "-b:a", Long.toString(AUDIO_BITRATE), "-movflags", "+faststart",
				output.toString()));
		Proc.Result r = Proc.run(new ProcessBuilder(cmd), 600, "Making the smaller copy");
		if (r.exit() != 0) throw new IOException("ffmpeg (" + encoder + "): " + r.out().strip());
	}

	static boolean hasAudio(Path ffmpeg, Path mp4) throws IOException {
		// With only an input, ffmpeg prints the stream info and exits with an error. So only the
		// text is read and the exit code is ignored.
		return Proc
				.run(new ProcessBuilder(ffmpeg.toString(), "-hide_banner", "-i", mp4.toString()),
						PROBE_SECONDS, "Reading " + mp4.getFileName())
				.out().contains("Audio:");
	}

	static boolean isH264(Path ffmpeg, Path mp4) throws IOException {
		return Proc
				.run(new ProcessBuilder(ffmpeg.toString(), "-hide_banner", "-i", mp4.toString()),
						PROBE_SECONDS, "Reading " + mp4.getFileName())
				.out().contains("Video: h264");
	}

	/** Length from ffmpeg's own banner, so there's no ffprobe to ship. 0 if it can't be read. */
	static double duration(Path ffmpeg, Path mp4) throws IOException {
		String out = Proc
				.run(new ProcessBuilder(ffmpeg.toString(), "-hide_banner", "-i", mp4.toString()),
						PROBE_SECONDS, "Reading " + mp4.getFileName())
				.out();
		// Reads H:MM:SS.ss, for example "00:01:30.50" gives 90.5 s. With no match the result is 0,
		// and shrink then fails.
		Matcher m = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+(?:\\.\\d+)?)").matcher(out);
		if (!m.find()) return 0;
		return Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60
				+ Double.parseDouble(m.group(3));
	}
}
