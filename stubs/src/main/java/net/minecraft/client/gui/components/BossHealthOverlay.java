// Stand-in for the host (Minecraft): the boss bars shown at the top of the HUD, by boss event id.
package net.minecraft.client.gui.components;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import dev.frameback.mixin.BossOverlayAccessor;

/** Implements BossOverlayAccessor, as the mod's accessor mixin makes the game's class do. */
public class BossHealthOverlay implements BossOverlayAccessor {
    private final Map<UUID, LerpingBossEvent> events = new LinkedHashMap<>();

    @Override
    public Map<UUID, LerpingBossEvent> frameback$events() {
        return events;
    }
}
