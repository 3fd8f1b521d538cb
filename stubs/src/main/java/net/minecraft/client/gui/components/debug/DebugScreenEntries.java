// Stand-in for the host (Minecraft): ids of the debug screen's entries.
package net.minecraft.client.gui.components.debug;

import net.minecraft.resources.Identifier;

public class DebugScreenEntries {
    public static final Identifier ENTITY_HITBOXES = Identifier.withDefaultNamespace("entity_hitboxes");
}
