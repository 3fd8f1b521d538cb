// Stand-in for the host (Minecraft): values registered by id and by network number.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface Registry<T> {
    /** Null when no value has that number. */
    T byId(int id);

    /** -1 when the value is not registered. */
    int getId(T value);

    T getValueOrThrow(Identifier key);
}
