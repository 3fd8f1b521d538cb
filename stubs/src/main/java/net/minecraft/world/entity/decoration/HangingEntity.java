// Stand-in for the host (Minecraft): an entity hung on a block face, such as a painting.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;

public class HangingEntity extends Entity {
    public Direction getDirection() {
        return Direction.NORTH;
    }
}
