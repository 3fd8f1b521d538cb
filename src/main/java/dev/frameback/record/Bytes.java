/*
 * Static helpers for raw packet frames, which start with a VarInt packet id followed by the body:
 * finding the id and body start, reading big-endian ints and longs, and rebuilding a frame under
 * another id.
 */
package dev.frameback.record;

final class Bytes {
    private Bytes() {
    }

    // packed as value | ((long) size << 32), or -1 when truncated or too long
    static long readVarInt(byte[] b, int offset) {
        // VarInt decoding: 7 bits per byte, lowest group first, high bit set means another byte
        // follows, at most five bytes; e.g. 0xAC 0x02 gives 0x2C | (2 << 7) = 300 with size 2.
        int value = 0;
        for (int i = 0; i < 5; i++) {
            if (offset + i >= b.length) {
                return -1;
            }
            int cur = b[offset + i];
            value |= (cur & 0x7F) << (7 * i);
            if ((cur & 0x80) == 0) {
                // Masking to 32 bits stops a negative value from sign-extending into the size
                // half; 300 of size 2 packs as 300 | (2L << 32).
                return (value & 0xFFFFFFFFL) | ((long) (i + 1) << 32);
            }
        }
        return -1;
    }

    static int varIntValue(long packed) {
        return (int) packed;
    }

    static int varIntSize(long packed) {
        return (int) (packed >>> 32);
    }

    static int packetId(byte[] frame) {
        long v = readVarInt(frame, 0);
        return v < 0 ? -1 : varIntValue(v);
    }

    static int bodyOffset(byte[] frame) {
        long v = readVarInt(frame, 0);
        // When the id cannot be read the body is taken to start at the end, so withId then yields
        // only the new id.
        return v < 0 ? frame.length : varIntSize(v);
    }

    static byte[] withId(byte[] frame, int id) {
        int body = bodyOffset(frame);
        byte[] head = new byte[5];
        int n = 0;
        int v;
        // Encodes id as a VarInt, e.g. 300 becomes 0xAC 0x02; the unsigned shift makes a negative
        // id take all five bytes.
        for (v = id; (v & ~0x7F) != 0; v >>>= 7) {
            head[n++] = (byte) ((v & 0x7F) | 0x80);
        }
        head[n++] = (byte) v;
        byte[] out = new byte[n + frame.length - body];
        System.arraycopy(head, 0, out, 0, n);
        System.arraycopy(frame, body, out, n, frame.length - body);
        return out;
    }

    static int readInt(byte[] b, int o) {
        return ((b[o] & 0xFF) << 24) | ((b[o + 1] & 0xFF) << 16) | ((b[o + 2] & 0xFF) << 8) | (b[o + 3] & 0xFF);
    }

    static long readLong(byte[] b, int o) {
        return ((long) readInt(b, o) << 32) | (readInt(b, o + 4) & 0xFFFFFFFFL);
    }
}
