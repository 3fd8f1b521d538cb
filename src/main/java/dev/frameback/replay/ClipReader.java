/*
 * Loads a clip archive (a zip) fully into memory for playback. read parses the JSON meta entry
 * through meta and rejects clips with a format version newer than this build supports. It then
 * decodes the config, play and self entries in turn, all before the archive closes. Every count
 * and byte length inside those entries is a varint read by readVarInt and checked by readLength.
 */
package dev.frameback.replay;

import com.google.gson.Gson;

import dev.frameback.clip.ClipFormat;
import dev.frameback.clip.ClipMeta;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Opens a clip file for playback. The whole clip is read into memory up front, as byte arrays.
 */
public final class ClipReader {
    private ClipReader() {
    }

    /** Reads just the meta header. */
    public static ClipMeta readMeta(Path file) throws IOException {
        try (ZipFile zip = new ZipFile(file.toFile())) {
            return meta(zip);
        }
    }

    public static Clip read(Path file) throws IOException {
        // Each entry is fully read inside this block, so nothing depends on the archive after it
        // closes. A missing entry aborts the load through entry.
        try (ZipFile zip = new ZipFile(file.toFile())) {
            ClipMeta meta = meta(zip);
            if (meta.formatVersion > ClipFormat.VERSION) {
                throw new IOException("Clip was made by a newer Frameback");
            }

            List<byte[]> config;
            try (DataInputStream in = entry(zip, ClipFormat.CONFIG)) {
                config = blobs(in, readLength(in));
            }

            List<byte[]> keyframe;
            long[] times;
            List<byte[]> frames;
            // The play entry holds a keyframe blob list, then a frame count, then a varint time
            // and a blob for each frame, so times and frames share indexes.
            try (DataInputStream in = entry(zip, ClipFormat.PLAY)) {
                keyframe = blobs(in, readLength(in));
                int n = readLength(in);
                List<Long> timeList = new ArrayList<>();
                frames = new ArrayList<>();
                for (int i = 0; i < n; i++) {
                    timeList.add((long) readVarInt(in));
                    frames.add(blob(in));
                }
                times = timeList.stream().mapToLong(Long::longValue).toArray();
            }

            SelfPlayback self;
            try (DataInputStream in = entry(zip, ClipFormat.SELF)) {
                self = SelfPlayback.read(in);
            }

            return new Clip(file, meta, config, keyframe, times, frames, self);
        }
    }

    public static ClipMeta meta(ZipFile zip) throws IOException {
        ZipEntry e = zip.getEntry(ClipFormat.META);
        if (e == null) throw new IOException("Not a Frameback clip");
        try (InputStream in = zip.getInputStream(e)) {
            return new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), ClipMeta.class);
        }
    }

    private static DataInputStream entry(ZipFile zip, String name) throws IOException {
        ZipEntry e = zip.getEntry(name);
        if (e == null) throw new IOException("Clip is missing " + name);
        return new DataInputStream(new BufferedInputStream(zip.getInputStream(e)));
    }

    private static List<byte[]> blobs(DataInputStream in, int n) throws IOException {
        List<byte[]> list = new ArrayList<>();
        for (int i = 0; i < n; i++) list.add(blob(in));
        return list;
    }

    private static byte[] blob(DataInputStream in) throws IOException {
        int len = readLength(in);
        byte[] b = in.readNBytes(len);
        // readNBytes returns a shorter array at end of stream, so a truncated blob becomes an
        // EOFException instead of short data.
        if (b.length != len) throw new EOFException("Clip entry ends early");
        return b;
    }

    private static int readLength(DataInputStream in) throws IOException {
        int n = readVarInt(in);
        // The fifth varint byte can set the sign bit, so negative counts and lengths are refused
        // here.
        if (n < 0) throw new IOException("Malformed length");
        return n;
    }

    /**
     * Reads seven bits per byte, low group first, until a byte with a clear top bit. For example,
     * 0xAC 0x02 gives 0x2C | (2 << 7) = 300. A sixth continuation byte fails, and bits the fifth
     * byte pushes past 32 are dropped.
     */
    static int readVarInt(DataInputStream in) throws IOException {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int b = in.readUnsignedByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("Malformed varint");
    }
}
