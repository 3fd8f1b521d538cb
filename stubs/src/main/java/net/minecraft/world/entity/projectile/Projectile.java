// Stand-in for the host (Minecraft): a projectile, with the entity that fired it if any.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;

public class Projectile extends Entity {
    public Entity getOwner() {
        return null;
    }
}
