// Stand-in for the host (Minecraft): the status of each debug entry (all off until set).
package net.minecraft.client.gui.components.debug;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class DebugScreenEntryList {
    private final Map<Identifier, DebugScreenEntryStatus> statuses = new HashMap<>();

    public boolean isCurrentlyEnabled(Identifier entry) {
        return statuses.get(entry) == DebugScreenEntryStatus.ALWAYS_ON;
    }

    public void setStatus(Identifier entry, DebugScreenEntryStatus status) {
        statuses.put(entry, status);
    }
}
