package dev.frameback.export;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import dev.frameback.FramebackClient;
import dev.frameback.FramebackConfig;
import dev.frameback.clip.ClipFormat;
import dev.frameback.clip.ClipMeta;
import dev.frameback.replay.ClipReader;
import dev.frameback.replay.ReplaySession;
import dev.frameback.screen.LibraryScreen;
import dev.frameback.ui.Island;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

/**
 * Shares a clip by uploading its video to Catbox and asking the Frameback site for a watch link,
 * which is copied to the clipboard. The result is kept in a sidecar file next to the clip.
 */
public final class Share
{
	/**
	 * The Frameback site. The video goes to the Catbox host, and the site makes the watch link. The
	 * system properties frameback.shareSite, frameback.shareUpload and frameback.shareFiles point
	 * them elsewhere (a local stand-in); they are read at each use.
	 */
	private static final String SITE = "https://clipshare.example";
	private static final String UPLOAD = "https://catbox.moe/user/api.php";
	/** Largest video we'll upload. */
	private static final long MAX_UPLOAD = 190_000_000L;
	private static final HttpClient HTTP = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(15)).build();

	/**
	 * These fields are written by the upload thread and read by the game thread, hence volatile.
	 */
	private static volatile boolean busy;
	private static volatile Path uploading;
	private static volatile float progress;
	/** {@link #progress} when the upload itself started, after any preparing. */
	private static volatile float preparedDone;
	/** True while the clip is being prepared (re-encoded) for the site, rather than uploaded. */
	private static volatile boolean preparing;
	/** Clip to share once its export has finished. */
	private static Path afterExport;

	/** True when nothing is being shared and no share is waiting for an export. */
	public static boolean idle()
	{
		return !busy && afterExport == null;
	}

	/** What a share left behind, saved next to the clip. */
	public record Shared(String id, String link, String video, String deleteKey) {}

	private Share() {}

	/** The sidecar beside a clip. */
	public static Path sidecar(Path clip)
	{
		// Swaps the .fbclip part of the name, so "a.fbclip" gives "a.share".
		return clip.resolveSibling(clip.getFileName().toString().replace(ClipFormat.EXTENSION, ".share"));
	}

	/** The link and video a clip shared to, if it's been shared. */
	public static Shared shared(Path clip)
	{
		try
		{
			Path f = sidecar(clip);
			// An unreadable or malformed sidecar counts as not shared.
			return Files.exists(f) ? new Gson().fromJson(Files.readString(f), Shared.class) : null;
		}
		catch (IOException | RuntimeException e)
		{
			return null;
		}
	}

	/** True while a clip is being shared. */
	public static boolean busy()
	{
		return busy;
	}

	/** 0 to 1 for the upload of {@code clip}, or -1 if it isn't uploading. */
	public static float progress(Path clip)
	{
		// Returns -1 when nothing is uploading or another clip is.
		return busy && clip.equals(uploading) ? progress : -1;
	}

	/** True while the clip is being rebuilt for the link, which takes a while. */
	public static boolean preparing()
	{
		return busy && preparing;
	}

	/** True while this clip is waiting for its video export before it can be shared. */
	public static boolean waitingForExport(Path clip)
	{
		return clip.equals(afterExport);
	}

	/** Starts the upload once a pending export has finished, and shows the share's progress. */
	public static void tick()
	{
		// Waits until no export is running and this clip isn't queued. If the export left no file,
		// the share is dropped.
		if (afterExport != null && ExportJob.current() == null && !Exports.isQueued(afterExport))
		{
			Path clip = afterExport;
			// Cleared before sharing so a finished export starts only one share.
			afterExport = null;
			Path mp4 = Exports.output(clip, FramebackConfig.SizeTarget.QUALITY);
			if (Files.exists(mp4))
				share(clip, mp4);
		}

		// Only refresh the island when the percent crosses a multiple of 10.
		if (busy)
		{
			// Only the tens digit is compared, so a change from 29 to 37 redraws but 31 to 37
			// doesn't. -1 / 10 is 0 in Java, so 0–9% never redraws here; share() already shows 0%.
			int pct = Math.round(progress * 100f);
			if ((pct / 10) != (lastShownPercent / 10))
			{
				lastShownPercent = pct;
				Island.progress(Component.translatable(
						preparing ? "frameback.share.link.preparing_pct" : "frameback.share.link.uploading_pct",
						pct));
			}
		}
	}

	private static int lastShownPercent = -1;

	/** {@code mp4} is the clip's video. Builds a link, or asks for the video if it hasn't been made. */
	public static void share(Path clip, Path mp4)
	{
		Shared existing = shared(clip);
		// A link in brokenLinks is skipped, so the clip goes through a fresh upload instead.
		if (existing != null && !brokenLinks.contains(existing.video()))
		{
			// Copies the old link at once and checks the host in the background. Only a size of 0
			// (404 or empty) counts as broken; -1 (unknown) keeps the link.
			copied(existing.link());
			CompletableFuture.runAsync(() ->
			{
				if (hostedSize(existing.video()) != 0) return;
				// The hosted video is missing or empty, so share the clip again.
				brokenLinks.add(existing.video());
				FramebackClient.LOGGER.warn("Frameback: {} is empty on the host, sharing {} again",
						existing.video(), clip.getFileName());
				// The sidecar, the UI and the new share run back on the game thread.
				Minecraft.getInstance().execute(() ->
				{
					try { Files.deleteIfExists(sidecar(clip)); }
					catch (IOException ignored) {}
					Island.show(false, Component.translatable("frameback.share.link.broken"),
							Component.translatable("frameback.share.link.broken.detail").getString());
					// The sidecar is gone and the link is in brokenLinks, so this call gets past
					// the cached-link branch.
					share(clip, mp4);
				});
			});
			return;
		}
		if (!Files.exists(mp4))
		{
			// Set before starting the export so tick() picks it up. A second clip waiting here
			// replaces the first.
			afterExport = clip;
			Minecraft mc = Minecraft.getInstance();
			boolean inWorld = mc.level != null && !ReplaySession.active();
			Exports.export(clip, FramebackConfig.SizeTarget.QUALITY,
					new LibraryScreen(new TitleScreen()), !inWorld);
			Island.show(true,
					Component.translatable("frameback.share.link.after_export"),
					Component.translatable(inWorld ? "frameback.share.link.after_export.leave"
							: "frameback.share.link.after_export.now").getString());
			return;
		}
		// Comes after the cached-link and export branches, so those still work while another
		// upload runs.
		if (busy)
		{
			Island.show(false, Component.translatable("frameback.share.busy"), "");
			return;
		}
		busy = true;
		uploading = clip;
		progress = 0f;
		preparedDone = 0f;
		lastShownPercent = -1;
		Island.progress(Component.translatable("frameback.share.link.uploading_pct", 0));
		CompletableFuture.supplyAsync(() ->
		{
			try { return upload(clip, mp4); }
			catch (Exception e) { throw new RuntimeException(e); }
		}).whenComplete((shared, error) ->
		{
			// Resets the state on the worker thread before the UI callback runs.
			progress = 1f;
			busy = false;
			uploading = null;
			Minecraft.getInstance().execute(() ->
			{
				if (error != null)
				{
					// The error is a CompletionException around the RuntimeException made above,
					// whose message is the cause's toString, e.g. "java.io.IOException: ...". The
					// loop steps through such wrappers to reach a readable message.
					Throwable t = error.getCause() != null ? error.getCause() : error;
					while (t.getCause() != null && t.getMessage() != null && t.getMessage().startsWith("java."))
						t = t.getCause();
					FramebackClient.LOGGER.warn("Frameback: sharing {} failed", clip.getFileName(), t);
					Island.show(false, Component.translatable("frameback.share.link.failed"),
							t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage());
				}
				else
					copied(shared.link());
			});
		});
	}

	private static void copied(String link)
	{
		Minecraft mc = Minecraft.getInstance();
		mc.keyboardHandler.setClipboard(link);
		// The scheme is dropped only for display; the clipboard gets the full link.
		Island.show(true, Component.translatable("frameback.share.link.copied"),
				link.replace("https://", ""));
	}

	/**
	 * The video to upload: the export itself if it's small H.264 already, otherwise a re-encoded copy.
	 */
	private static Path shareCopy(Path mp4) throws Exception
	{
		Path ffmpeg = FfmpegEncoder.find();
		// A file of 10 MB or less that is already H.264 is uploaded as-is; otherwise it is
		// re-encoded.
		if (Files.size(mp4) <= SMALL_ENOUGH && ffmpeg != null && Compressor.isH264(ffmpeg, mp4))
			return mp4;

		// Reset in finally so a failed re-encode doesn't leave the bar saying "preparing".
		preparing = true;
		try { return makeShareCopy(mp4); }
		finally { preparing = false; }
	}

	/**
	 * Re-encodes the clip as H.264, at most 1080p and 60 fps, at a bitrate that fits the share size budget.
	 */
	private static Path makeShareCopy(Path mp4) throws Exception
	{
		Path ffmpeg = FfmpegEncoder.find();
		if (ffmpeg == null)
			throw new IOException("FFmpeg is needed to share clips");

		double seconds = Compressor.duration(ffmpeg, mp4);
		if (seconds <= 0)
			throw new IOException("Couldn't read the clip's length");

		// Spread the bit budget over the clip's length, minus the 160 kb/s audio.
		long video = Math.max(1_000_000, Math.min(SHARE_BITRATE,
				(long) (1.472e8 / seconds) - 160_000));
		String encoder = FfmpegEncoder.bestEncoder(ffmpeg, FramebackConfig.Codec.H264);
		Path out = Files.createTempFile("frameback-share-", ".mp4");

		List<String> cmd = new ArrayList<>(List.of(ffmpeg.toString(), "-hide_banner", "-loglevel", "error", "-y",
				"-i", mp4.toString(),
				"-vf", "scale=-2:'min(ih,1080)'", "-fpsmax", "60",
				"-c:v", encoder,
				"-b:v", Long.toString(video), "-maxrate", Long.toString(video),
				"-bufsize", Long.toString(video * 2), "-pix_fmt", "yuv420p"));
		// -preset and -threads are given only to encoders whose names start with "lib"; the thread
		// count caps CPU use.
		if (encoder.startsWith("lib"))
			cmd.addAll(List.of("-preset", "veryfast", "-threads", "2"));
		// -progress pipe:1 writes key=value lines to stdout for the loop below; +faststart puts
		// the index first so playback can start before the download ends.
		cmd.addAll(List.of("-c:a", "aac", "-b:a", "160k", "-movflags", "+faststart",
				"-progress", "pipe:1", "-nostats", out.toString()));

		// stderr is kept separate so error text doesn't mix into the progress lines, and it is
		// read on another thread so a full pipe can't stall FFmpeg.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(false).start();
		CompletableFuture<byte[]> errBytes = CompletableFuture.supplyAsync(() ->
		{
			try { return p.getErrorStream().readAllBytes(); }
			catch (IOException e) { return new byte[0]; }
		}, r -> new Thread(r, "Frameback-share-err").start());
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream(),
				StandardCharsets.UTF_8)))
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				if (line.startsWith("out_time_us="))
					try
					{
						// substring(12) skips "out_time_us=", and the value is in microseconds.
						// For example, 15,000,000 of a 30 s clip gives 0.5, shown as 0.175. Values
						// like "N/A" are skipped.
						double done = Long.parseLong(line.substring(12).trim()) / 1_000_000.0 / seconds;
						// 0 to 35%, since upload is the rest.
						progress = (float) Math.max(0, Math.min(0.35, done * 0.35));
					}
					catch (NumberFormatException ignored) {}
			}
		}
		String err = new String(errBytes.join(), StandardCharsets.UTF_8).strip();
		// A timeout, a nonzero exit or an empty file all count as failure; the temp file is
		// removed and the error trimmed to 160 characters.
		if (!p.waitFor(10, TimeUnit.MINUTES) || p.exitValue() != 0 || Files.size(out) == 0)
		{
			Files.deleteIfExists(out);
			throw new IOException("Couldn't prepare the clip (" + encoder + "): "
					+ (err.length() > 160 ? err.substring(0, 160) : err));
		}
		FramebackClient.LOGGER.info("Frameback: share copy {} MB -> {} MB ({})",
				Files.size(mp4) / 1_000_000, Files.size(out) / 1_000_000, encoder);
		return out;
	}

	private static Shared upload(Path clip, Path mp4) throws Exception
	{
		// Only a re-encoded temp copy is deleted; the export itself is kept.
		Path video = shareCopy(mp4);
		try { return finishUpload(clip, video); }
		finally { if (!video.equals(mp4)) Files.deleteIfExists(video); }
	}

	/** Uploads a video already small enough to share, as-is, and posts the link to the website. */
	private static Shared finishUpload(Path clip, Path video) throws Exception
	{
		if (Files.size(video) > MAX_UPLOAD)
			throw new IOException("This clip is too big to share");

		// Upload progress continues from where preparing stopped: 0 if nothing was re-encoded, up
		// to 0.35 otherwise.
		preparedDone = progress;
		long size = Files.size(video);
		String videoUrl = withRetries(() ->
		{
			String url = catbox(video, "video/mp4", true);
			// Did it finish uploading, or only most of it?
			long hosted = -1;
			// Makes up to three size checks: the first at once, the next two after 2 s each. A
			// size of -1 (unknown) is accepted; a mismatch throws so withRetries uploads again.
			for (int check = 0; check < 3 && hosted != size; check++, hosted = hostedSize(url))
				if (check > 0) Thread.sleep(2000);
			if (hosted >= 0 && hosted != size)
				throw new IOException("The upload came out " + (hosted == 0 ? "empty" : "incomplete")
						+ " on catbox (" + hosted + " of " + size + " bytes)");
			return url;
		});

		// The thumbnail is optional: failures are logged and the share goes on without it.
		String thumbUrl = null;
		Path thumb = thumbnail(video);
		if (thumb != null)
		{
			try { thumbUrl = catbox(thumb, "image/jpeg", false); }
			catch (Exception e) { FramebackClient.LOGGER.debug("Frameback: thumbnail upload failed", e); }
			finally { Files.deleteIfExists(thumb); }
		}

		JsonObject body = new JsonObject();
		body.addProperty("video", videoUrl);
		if (thumbUrl != null) body.addProperty("thumb", thumbUrl);

		// Clip details sent along with the video.
		ClipMeta meta = ClipReader.readMeta(clip);
		if (meta != null)
		{
			if (meta.playerName != null) body.addProperty("player", meta.playerName);
			if (meta.server != null) body.addProperty("server", meta.server);
			if (meta.minecraftVersion != null) body.addProperty("mc", meta.minecraftVersion);
			// Sends the played length, e.g. 30,000 − 5,000 = 25,000 ms, clamped at 0.
			body.addProperty("durationMs", Math.max(0L, meta.durationMs - meta.startOffsetMs));
		}

		HttpRequest req = HttpRequest.newBuilder(URI.create(System.getProperty("frameback.shareSite", SITE) + "/api/share"))
				.timeout(Duration.ofSeconds(30)).header("Content-Type", "application/json")
				.header("User-Agent", "Frameback")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
		HttpResponse<String> res = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
		JsonObject json = new Gson().fromJson(res.body(), JsonObject.class);
		if (res.statusCode() == 200 && json != null && json.has("link"))
		{
			Shared shared = new Shared(json.get("id").getAsString(), json.get("link").getAsString(),
					videoUrl, json.get("deleteKey").getAsString());
			// The sidecar is written only after the site returns a link; shared() reads it back
			// later.
			Files.writeString(sidecar(clip), new Gson().toJson(shared));
			FramebackClient.LOGGER.info("Frameback: shared {} as {}", clip.getFileName(), shared.link());
			return shared;
		}
		throw new IOException(json != null && json.has("error") ? json.get("error").getAsString()
				: "The Frameback site said " + res.statusCode());
	}

	/** Links we've already found out point to nothing, so we don't check them again. */
	private static final Set<String> brokenLinks = ConcurrentHashMap.newKeySet();

	/** How large the video behind a link is, without downloading all of it: -1 if we can't find out, 0 if it's missing. */
	static long hostedSize(String url)
	{
		try
		{
			HttpRequest req = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(20))
					.header("Range", "bytes=0-0")
					.header("User-Agent", "Frameback (" + SITE + ")").GET().build();
			HttpResponse<Void> res = HTTP.send(req, HttpResponse.BodyHandlers.discarding());
			String range = res.headers().firstValue("Content-Range").orElse("");
			if (res.statusCode() == 206 && range.contains("/"))
				return Long.parseLong(range.substring(range.lastIndexOf('/') + 1).trim());
			// A 200 means the server ignored the range, so Content-Length is the full size.
			if (res.statusCode() == 200)
				return res.headers().firstValueAsLong("Content-Length").orElse(-1);
			return res.statusCode() == 404 ? 0 : -1;
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	/** Runs the upload up to three times, waiting a little longer after each failure. */
	private static String withRetries(Callable<String> upload) throws Exception
	{
		// Waits 3 s after the first failure and 6 s after the second; the third failure is thrown.
		for (int attempt = 1; ; attempt++)
			try { return upload.call(); }
			catch (Exception e)
			{
				if (attempt == 3) throw e;
				FramebackClient.LOGGER.warn("Frameback: upload failed (try {} of 3), trying again", attempt, e);
				Thread.sleep(attempt * 3000L);
			}
	}

	/** Uploads a file to catbox, counting bytes for the progress bar when {@code track}. */
	private static String catbox(Path file, String type, boolean track) throws Exception
	{
		// A random boundary keeps it from turning up inside the file's bytes.
		String boundary = "----frameback" + UUID.randomUUID().toString().replace("-", "");
		String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"reqtype\"\r\n\r\n"
				+ "fileupload\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"fileToUpload\";"
				+ " filename=\"" + file.getFileName() + "\"\r\nContent-Type: " + type + "\r\n\r\n";
		byte[] start = head.getBytes(StandardCharsets.UTF_8);
		byte[] end = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
		// Must equal exactly the bytes the stream yields: head, file, tail.
		long length = start.length + Files.size(file) + end.length;
		HttpRequest req = HttpRequest.newBuilder(URI.create(System.getProperty("frameback.shareUpload", UPLOAD))).timeout(Duration.ofMinutes(10))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.header("User-Agent", "Frameback (" + SITE + ")")
				.POST(HttpRequest.BodyPublishers.fromPublisher(HttpRequest.BodyPublishers.ofInputStream(() ->
				{
					// Each call of the supplier opens the file afresh, so a resent body starts
					// from the beginning.
					try
					{
						return new SequenceInputStream(Collections.enumeration(List.of(
								new ByteArrayInputStream(start),
								track ? counted(Files.newInputStream(file), Files.size(file))
										: Files.newInputStream(file),
								new ByteArrayInputStream(end))));
					}
					catch (IOException e) { throw new UncheckedIOException(e); }
				}), length)).build();
		HttpResponse<String> res = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
		String out = res.body() == null ? "" : res.body().trim();
		// Only a 200 whose body is a files.catbox.moe URL counts; anything else is shown as error
		// text, cut to 120 characters.
		if (res.statusCode() == 200 && out.startsWith(System.getProperty("frameback.shareFiles", "https://files.catbox.moe/")))
			return out;
		throw new IOException("Upload failed (" + res.statusCode() + "): "
				+ (out.length() > 120 ? out.substring(0, 120) : out));
	}

	/** Counts bytes as they're sent, moving the progress from where preparing left off up to 98%. */
	private static InputStream counted(InputStream in, long total)
	{
		return new FilterInputStream(in)
		{
			private long sent;
			@Override
			public int read() throws IOException
			{
				int b = super.read();
				if (b >= 0) advance(1);
				return b;
			}
			@Override
			public int read(byte[] buf, int off, int len) throws IOException
			{
				int n = super.read(buf, off, len);
				if (n > 0) advance(n);
				return n;
			}
			private void advance(long n)
			{
				sent += n;
				// For example, with preparedDone 0.35 and half the bytes sent: 0.35 + 0.63 × 0.5 =
				// 0.665. It stops at 0.98 until completion sets 1. max(1, total) avoids dividing
				// by zero.
				progress = preparedDone
						+ (0.98f - preparedDone) * Math.min(1f, (float) sent / Math.max(1, total));
			}
		};
	}

	/** A still from one second into the clip, 1280 pixels wide. */
	private static Path thumbnail(Path video)
	{
		Path ffmpeg = FfmpegEncoder.find();
		if (ffmpeg == null) return null;
		try
		{
			Path out = Files.createTempFile("frameback-thumb", ".jpg");
			// -ss before -i seeks in the input; a clip shorter than 1 s may yield no frame, and
			// the result is then null.
			Process p = new ProcessBuilder(ffmpeg.toString(), "-hide_banner", "-loglevel", "error", "-y",
					"-ss", "1", "-i", video.toString(), "-frames:v", "1", "-vf", "scale=1280:-2",
					"-q:v", "4", out.toString()).redirectErrorStream(true).start();
			// Drains the output before waiting so a full pipe can't stall FFmpeg.
			p.getInputStream().readAllBytes();
			if (p.waitFor(30, TimeUnit.SECONDS) && p.exitValue() == 0 && Files.size(out) > 0)
				return out;
			Files.deleteIfExists(out);
		}
		catch (IOException | InterruptedException e) { FramebackClient.LOGGER.debug("Frameback: no thumbnail", e); }
		return null;
	}

	private static final long SMALL_ENOUGH = 10_000_000L;
	private static final long SHARE_BITRATE = 4_000_000L;
	private static final long SHARE_MAX_BYTES = 20_000_000L;
}
