// Stand-in for the host (Minecraft): an entity's synced data; the stand-in's entities hold none.
package net.minecraft.network.syncher;

import java.util.List;

public class SynchedEntityData {
    /** Null when every entry still holds its default, as is always the case here. */
    public List<DataValue<?>> getNonDefaultValues() {
        return null;
    }

    public record DataValue<T>(int id, T value) {
    }
}
