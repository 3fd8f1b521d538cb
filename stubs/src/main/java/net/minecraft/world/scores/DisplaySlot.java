// Stand-in for the host (Minecraft): where on screen a scoreboard objective is shown.
package net.minecraft.world.scores;

public enum DisplaySlot {
    SIDEBAR
}
