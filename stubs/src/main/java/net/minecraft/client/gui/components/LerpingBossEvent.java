// Stand-in for the host (Minecraft): one boss bar as shown on the client.
package net.minecraft.client.gui.components;

import net.minecraft.world.BossEvent;

public class LerpingBossEvent extends BossEvent {
}
