/*
 * Keeps, per chunk position, the latest chunk-with-light frame and later frames that change that
 * chunk. accept routes each frame by packet id, reading a position from the start of its body to
 * find the chunk key. snapshot returns a new map with fresh entries and unmodifiable copies of the
 * delta lists, while the byte arrays themselves are shared.
 */
package dev.frameback.record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;

final class ChunkStore {
    static final int MAX_DELTAS = 512;

    record Entry(byte[] chunk, List<byte[]> deltas) {
    }

    private final Map<Long, Entry> chunks = new HashMap<>();

    void clear() {
        chunks.clear();
    }

    void accept(int id, byte[] frame) {
        int o = Bytes.bodyOffset(frame);
        if (id == PacketIds.CHUNK_WITH_LIGHT) {
            // The chunk body starts with big-endian int x then z; a newer chunk frame replaces the
            // entry and so drops its earlier deltas.
            chunks.put(ChunkPos.pack(Bytes.readInt(frame, o), Bytes.readInt(frame, o + 4)),
                    new Entry(frame, new ArrayList<>()));
        } else if (id == PacketIds.FORGET_CHUNK) {
            // The forget body's first eight bytes are read as one long and used directly as the
            // map key.
            chunks.remove(Bytes.readLong(frame, o));
        } else if (id == PacketIds.BLOCK_UPDATE || id == PacketIds.BLOCK_ENTITY_DATA) {
            long pos = Bytes.readLong(frame, o);
            // Block coordinates become chunk coordinates by section shift, e.g. block x 17 gives
            // chunk 1 and block x -1 gives chunk -1.
            addDelta(ChunkPos.pack(SectionPos.blockToSectionCoord(BlockPos.getX(pos)),
                    SectionPos.blockToSectionCoord(BlockPos.getZ(pos))), frame);
        } else if (id == PacketIds.SECTION_BLOCKS_UPDATE) {
            long section = Bytes.readLong(frame, o);
            addDelta(ChunkPos.pack(SectionPos.x(section), SectionPos.z(section)), frame);
        } else if (id == PacketIds.LIGHT_UPDATE) {
            // Light updates begin with VarInt x then VarInt z, so z is read right after x's
            // encoded size.
            long x = Bytes.readVarInt(frame, o);
            long z = Bytes.readVarInt(frame, o + Bytes.varIntSize(x));
            addDelta(ChunkPos.pack(Bytes.varIntValue(x), Bytes.varIntValue(z)), frame);
        }
    }

    private void addDelta(long key, byte[] frame) {
        Entry e = chunks.get(key);
        // Deltas for chunks with no stored chunk frame are discarded, and once MAX_DELTAS are held
        // later ones are discarded, keeping the oldest.
        if (e != null && e.deltas().size() < MAX_DELTAS) {
            e.deltas().add(frame);
        }
    }

    Map<Long, Entry> snapshot() {
        Map<Long, Entry> copy = new HashMap<>(chunks.size() * 2);
        chunks.forEach((k, e) -> copy.put(k, new Entry(e.chunk(), List.copyOf(e.deltas()))));
        return copy;
    }
}
