// Stand-in for the host (Minecraft): a falling block.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public class FallingBlockEntity extends Entity {
    private final BlockState blockState = new BlockState();

    public BlockState getBlockState() {
        return blockState;
    }
}
