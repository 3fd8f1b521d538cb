// Stand-in for the host (Minecraft): the known resource packs. None are selected in the stand-in.
package net.minecraft.server.packs.repository;

import java.util.Collection;
import java.util.List;

public class PackRepository {
    public PackRepository() {
    }

    public Collection<Pack> getSelectedPacks() {
        return List.of();
    }

    /** Ids of the selected packs; server packs are named "server/...". */
    public Collection<String> getSelectedIds() {
        return List.of();
    }
}
