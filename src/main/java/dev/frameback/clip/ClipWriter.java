package dev.frameback.clip;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.frameback.FramebackClient;
import dev.frameback.FramebackConfig;
import dev.frameback.record.ClipData;
import dev.frameback.record.Frame;
import dev.frameback.record.SelfTrackAccess;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.CompletableFuture;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Writes saved clips as .fbclip zip files
 */
public final class ClipWriter {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final DateTimeFormatter NAME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

    private ClipWriter() {
    }

    /**
     * Config override folder, otherwise {@code <game dir>/frameback/clips/}
     */
    public static Path clipsDir() {
        String custom = FramebackConfig.get().clipsFolder;
        // A blank setting counts as unset and falls back to the folder in the game directory.
        if (custom != null && !custom.isBlank()) return Path.of(custom);
        return FabricLoader.getInstance().getGameDir().resolve("frameback").resolve("clips");
    }

    public static CompletableFuture<Path> writeAsync(ClipData clip, ClipMeta meta) {
        return writeAsync(clip, meta, null);
    }

    /**
     * Thumbnail bytes go into the zip as {@code thumb.png}. May be null (nothing to write).
     */
    public static CompletableFuture<Path> writeAsync(ClipData clip, ClipMeta meta, byte[] thumbnail) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Created on every save, so a folder deleted while the game runs is made again.
                Files.createDirectories(clipsDir());
                // Named by local time to the second. A later save in the same second gets "_2",
                // "_3", ...; createFile claims a name atomically, so racing writes can't share one.
                String name = LocalDateTime.now().format(NAME);
                Path file = clipsDir().resolve(name + ClipFormat.EXTENSION);
                for (int n = 2; ; n++) {
                    try { Files.createFile(file); break; }
                    catch (FileAlreadyExistsException taken) { file = clipsDir().resolve(name + "_" + n + ClipFormat.EXTENSION); }
                }
                write(clip, meta, file, thumbnail);
                return file;
            } catch (IOException e) {
                FramebackClient.LOGGER.error("Frameback: couldn't save clip", e);
                // Logged here, then rethrown unchecked so that the returned future completes
                // exceptionally.
                throw new RuntimeException(e);
            }
        });
    }

    static void write(ClipData clip, ClipMeta meta, Path file, byte[] thumbnail) throws IOException {
        // Play frames and the self track are both timed relative to this keyframe time.
        long base = clip.keyframe().timeMs();
        try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(file)))) {
            zip.putNextEntry(new ZipEntry(ClipFormat.META));
            zip.write(GSON.toJson(meta).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();

            // optional thumbnail
            if (thumbnail != null) {
                zip.putNextEntry(new ZipEntry(ClipFormat.THUMB));
                zip.write(thumbnail);
                zip.closeEntry();
            }

            // config records, count first
            zip.putNextEntry(new ZipEntry(ClipFormat.CONFIG));
            // Not closed, because closing it would close the zip stream as well.
            DataOutputStream out = new DataOutputStream(zip);
            writeVarInt(out, clip.config().size());
            for (byte[] f : clip.config()) writeBlob(out, f);
            out.flush();
            zip.closeEntry();

            // play.bin has the keyframe records first, then play frames timed relative to the keyframe
            zip.putNextEntry(new ZipEntry(ClipFormat.PLAY));
            out = new DataOutputStream(zip);
            writeVarInt(out, clip.keyframe().frames().size());
            for (byte[] f : clip.keyframe().frames()) writeBlob(out, f);
            writeVarInt(out, clip.frames().size());
            for (Frame f : clip.frames()) {
                // A frame stamped before the keyframe is clamped to 0. For example, with the
                // keyframe at 1000 ms a frame at 1250 ms is written as 250.
                writeVarInt(out, (int) Math.max(0, f.timeMs() - base));
                writeBlob(out, f.bytes());
            }
            out.flush();
            zip.closeEntry();

            zip.putNextEntry(new ZipEntry(ClipFormat.SELF));
            // Given the same base, so the self track's times share the keyframe as their origin.
            SelfTrackAccess.write(clip.self(), new DataOutputStream(zip), base);
            zip.closeEntry();
        }
    }

    /**
     * A blob is written as varint length + bytes.
     */
    static void writeBlob(DataOutputStream out, byte[] bytes) throws IOException {
        writeVarInt(out, bytes.length);
        out.write(bytes);
    }

    /**
     * Unsigned varint: 7 bits per byte, low bits first, high bit set on all but the last byte.
     */
    public static void writeVarInt(OutputStream out, int value) throws IOException {
        // Loops while any bit above the low seven is set. Because >>> shifts in zeros, a negative
        // value takes five bytes. For example, 300 is written as 0xAC 0x02.
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }
}
