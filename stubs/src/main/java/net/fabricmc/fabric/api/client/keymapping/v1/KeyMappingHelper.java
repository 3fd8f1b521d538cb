// Stand-in for the host (Fabric API): registers mod key mappings in a list the host reads.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private KeyMappingHelper() {
    }

    private static final List<KeyMapping> MAPPINGS = new CopyOnWriteArrayList<>();

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        MAPPINGS.add(mapping);
        return mapping;
    }

    /** The key the mapping is currently bound to. */
    public static InputConstants.Key getBoundKeyOf(KeyMapping mapping) {
        return mapping.getBoundKey();
    }

    /** Host side: every registered mapping, in registration order. */
    public static List<KeyMapping> mappings() {
        return MAPPINGS;
    }
}
