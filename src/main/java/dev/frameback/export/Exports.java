package dev.frameback.export;

import dev.frameback.FramebackClient;
import dev.frameback.FramebackConfig;
import dev.frameback.clip.ClipFormat;
import dev.frameback.clip.ClipWriter;
import dev.frameback.replay.ClipReader;
import dev.frameback.replay.ReplaySession;
import dev.frameback.ui.Island;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

/** Runs exports one at a time from a saved queue. */
public final class Exports {
	private static boolean batch;
	private static Screen batchReturnTo;
	private static int doneInBatch;
	private static int waitTicks;

	private Exports() {
	}

	/** Keeps the first failure of a streak within 5 seconds, so one bad run reads as ONE reason. */
	public static void rememberFailure(String why) {
		FramebackConfig c = FramebackConfig.get();
		// Inside 5 seconds of the stored failure, later reasons are dropped. After that, a new
		// failure replaces it.
		if (c.lastExportError != null && System.currentTimeMillis() - c.lastExportErrorAt < 5_000) return;
		c.lastExportError = why == null || why.isBlank()
				? Component.translatable("frameback.export.failed.unknown").getString() : why;
		c.lastExportErrorAt = System.currentTimeMillis();
		c.save();
	}

	/** A successful render means whatever failed before is fixed; the notice must not outlive it. */
	public static void clearFailure() {
		FramebackConfig c = FramebackConfig.get();
		if (c.lastExportError == null) return;
		c.lastExportError = null;
		c.save();
	}

	/** Queues a clip at the saved size. */
	public static void request(Path clip, Screen returnTo) {
		request(clip, returnTo, FramebackConfig.get().exportSize);
	}

	/** Queues a clip at a chosen size. */
	public static void request(Path clip, Screen returnTo,
			FramebackConfig.SizeTarget size) {
		// Keyed by the path string; startNow removes the entry once the clip gets its turn.
		FramebackConfig.get().exportSizes.put(clip.toString(), size); // remembered for when its turn comes
		queue(clip);
		// Say where the clip went; a clip dropped into a queue nobody can see looks like a lost click.
		Minecraft mc = Minecraft.getInstance();
		boolean playing = mc.level != null && !ReplaySession.active();
		Island.show(true, Component.translatable("frameback.export.queued"),
				Component.translatable(playing ? "frameback.export.queued.leave" : "frameback.export.queued.next").getString());
	}

	/** Queues every clip. */
	public static void requestAll(List<Path> clips) {
		for (Path p : clips) queue(p);
	}

	/** Renders everything queued now, unless the queue is empty or an export is already running. */
	public static void renderAll(Screen returnTo) {
		if (queued() == 0 || ExportJob.current() != null) return;
		batch = true;
		batchReturnTo = returnTo;
		doneInBatch = 0;
		waitTicks = 0;
		startNext();
	}

	/** Cancel during export-all gives back the clip being encoded, not just the future ones. */
	static void stopBatch(Path interrupted) {
		batch = false;
		// queue() appends only when the path is absent. Since startNow already dequeued this clip,
		// it goes back at the end.
		queue(interrupted);
	}

	public static boolean rendering() {
		return batch || ExportJob.current() != null;
	}

	private static void startNext() {
		// A moved or deleted clip would stall the queue on a throw: drop it and keep going.
		List<String> q = new ArrayList<>(FramebackConfig.get().exportQueue);
		for (String next : q) {
			Path p = Path.of(next);
			if (Files.exists(p)) {
				startNow(p, batchReturnTo);
				return;
			}
			dequeue(p);
		}
		batch = false;
		// One clip is its own toast; only say "all done" when there was something to collect.
		if (doneInBatch > 1)
			Island.show(true, Component.translatable("frameback.export.all_done"), String.valueOf(doneInBatch));
	}

	/** Starts the actual encode at the clip's queued size, else the saved size. */
	public static void startNow(Path clip, Screen returnTo) {
		startNow(clip, returnTo,
				FramebackConfig.get().exportSizes.getOrDefault(clip.toString(), FramebackConfig.get().exportSize));
	}

	/** Starts the actual encode at a chosen size. */
	public static void startNow(Path clip, Screen returnTo,
			FramebackConfig.SizeTarget size) {
		try {
			// Dequeued even when reading then fails, so a broken clip never blocks the batch. tick
			// still counts that turn as done.
			dequeue(clip); // gone from the queue the moment it gets its turn
			FramebackConfig.get().exportSizes.remove(clip.toString());
			ExportJob.start(ClipReader.read(clip), returnTo, size);
		} catch (IOException e) {
			FramebackClient.LOGGER.error("Frameback: couldn't open clip {}", clip, e);
			Island.show(false, Component.translatable("frameback.export.failed"), String.valueOf(e.getMessage()));
		}
	}

	/** Whether the clip is in the export queue. */
	public static boolean isQueued(Path clip) {
		return FramebackConfig.get().exportQueue.contains(clip.toString());
	}

	/** How many exports are waiting. */
	public static int queued() {
		return FramebackConfig.get().exportQueue.size();
	}

	/** The distinct name a size's export gets; quality has none. */
	public static String suffix(FramebackConfig.SizeTarget size) {
		return switch (size) {
			case DISCORD_10MB -> "-discord";
			case NITRO_50MB -> "-nitro";
			case QUALITY -> "";
		};
	}

	/** Where a clip at a size is exported to. */
	public static Path output(Path clip, FramebackConfig.SizeTarget size) {
		// Example: "a.fbclip" at DISCORD_10MB becomes "a-discord.mp4".
		return dir().resolve(clip.getFileName().toString().replace(ClipFormat.EXTENSION, "") + suffix(size) + ".mp4");
	}

	/** Where exports are written: the chosen folder's "exports" subfolder, else the default. */
	public static Path dir() {
		String custom = FramebackConfig.get().clipsFolder;
		if (custom == null || custom.isBlank())
			return FabricLoader.getInstance().getGameDir().resolve("frameback").resolve("exports");
		return Path.of(custom).resolve("exports");
	}

	/** True when less than the given bytes are free where exports land. */
	public static boolean lowOnSpace(long needBytes) {
		try {
			Path d = dir();
			Files.createDirectories(d);
			long free = Files.getFileStore(d).getUsableSpace();
			if (free >= needBytes) return false;
			Island.show(false, Component.translatable("frameback.export.noSpace"),
					Component.translatable("frameback.export.noSpace.detail", free / (1024 * 1024)).getString());
			return true;
		} catch (IOException e) {
			return false; // can't measure it, don't block on a guess
		}
	}

	/** Moves mp4s left in the clips root into "exports". */
	public static void moveOldExports() {
		Path clips = ClipWriter.clipsDir();
		if (!Files.isDirectory(clips)) return;
		try (Stream<Path> files = Files.list(clips)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				String name = p.getFileName().toString();
				// Compressor's temp files end in ".tmp.mp4". Only the ".tmp" check keeps them in
				// place.
				if (!name.endsWith(".mp4") || name.contains(".tmp")) continue; // leave in-flight exports alone
				Files.createDirectories(dir());
				Path to = dir().resolve(name);
				// A same-named file already in exports leaves this one in the clips root.
				if (!Files.exists(to)) Files.move(p, to); // never overwrite an export already in exports
			}
		} catch (IOException e) {
			FramebackClient.LOGGER.warn("Frameback: couldn't move old exports", e);
		}
	}

	/** Shows one file in the platform's file manager, with it selected. */
	public static void reveal(Path file) {
		if (Boolean.getBoolean("frameback.dev")) {
			FramebackClient.LOGGER.info("[dev] would show {} in the file manager", file);
			return;
		}
		try {
			if (!Files.exists(file)) {
				// Nothing to select yet; open the exports folder instead.
				Files.createDirectories(dir());
				Util.getPlatform().openPath(dir());
				return;
			}
			String abs = file.toAbsolutePath().toString();
			switch (Util.getPlatform()) {
				// Explorer takes "/select," and the path as one argument.
				case WINDOWS -> new ProcessBuilder("explorer.exe", "/select," + abs).start();
				case OSX -> new ProcessBuilder("open", "-R", abs).start();
				default -> Util.getPlatform().openPath(file.getParent()); // no portable "select" on linux
			}
		} catch (Exception e) {
			FramebackClient.LOGGER.warn("Frameback: couldn't show {}", file, e);
			// If the selecting launch fails, the containing folder is opened instead.
			Util.getPlatform().openPath(file.getParent());
		}
	}

	/** Fetches a clip at the size: from an existing quality export when possible, else a fresh encode. */
	public static void export(Path clip, FramebackConfig.SizeTarget size,
			Screen returnTo, boolean renderNow) {
		Path mp4 = output(clip, FramebackConfig.SizeTarget.QUALITY);
		// Shrinks from the quality export only when it exists and is newer than the clip's edits.
		// Otherwise the clip gets a fresh encode at this size.
		if (size != FramebackConfig.SizeTarget.QUALITY && Compressor.usable(clip, mp4)) {
			// Shrink the quality export and keep it.
			Compressor.shrink(mp4, output(clip, size), size);
			return;
		}
		if (renderNow) startNow(clip, returnTo, size);
		else request(clip, returnTo, size);
	}

	private static void queue(Path clip) {
		List<String> q = FramebackConfig.get().exportQueue;
		// No duplicates; the order of first queueing is kept.
		if (!q.contains(clip.toString())) q.add(clip.toString());
		FramebackConfig.get().save();
	}

	/** Removes a clip from the queue. */
	public static void cancel(Path clip) {
		dequeue(clip);
	}

	/** Empties the queue in one save. */
	public static void clearQueue() {
		// An empty queue skips the save.
		if (FramebackConfig.get().exportQueue.isEmpty()) return;
		FramebackConfig.get().exportQueue.clear();
		FramebackConfig.get().save();
	}

	private static void dequeue(Path clip) {
		if (FramebackConfig.get().exportQueue.remove(clip.toString()))
			FramebackConfig.get().save();
	}

	/** Starts the next queued export of a batch once the previous one is done. */
	public static void tick(Minecraft mc) {
		// Reset while a job runs, so the 10-tick wait counts from when it ends.
		if (!batch || ExportJob.current() != null) {
			waitTicks = 0;
			return;
		}
		// The previous clip may still be closing; a beat of slack beats racing its handles.
		if (++waitTicks < 10) return;
		waitTicks = 0;
		doneInBatch++;
		startNext();
	}

}
