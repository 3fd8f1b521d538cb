// Stand-in for the host (Minecraft): what a player may do, such as fly.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean mayfly;
}
