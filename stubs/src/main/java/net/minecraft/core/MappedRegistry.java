// Stand-in for the host (Minecraft): a registry kept in a list and a map.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T> {
    private final String key;
    private final List<T> byId = new ArrayList<>();
    private final Map<Identifier, T> byKey = new HashMap<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> frozenTags = new HashMap<>();
    private boolean frozen;

    public MappedRegistry(String key) {
        this.key = key;
    }

    /** The registry's name. */
    public String key() {
        return key;
    }

    /**
     * A duplicate id is not rejected here: the value is appended again and replaces the map entry,
     * whereas Minecraft's registry refuses duplicate keys.
     */
    public T register(Identifier id, T value) {
        if (frozen) {
            throw new IllegalStateException("Registry " + key + " is frozen");
        }
        byId.add(value);
        byKey.put(id, value);
        return value;
    }

    public Registry<T> freeze() {
        frozen = true;
        return this;
    }

    @Override
    public T byId(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id) : null;
    }

    @Override
    public int getId(T value) {
        return byId.indexOf(value);
    }

    @Override
    public T getValueOrThrow(Identifier id) {
        T value = byKey.get(id);
        if (value == null) {
            throw new IllegalStateException("Missing key in " + key + ": " + id);
        }
        return value;
    }
}
