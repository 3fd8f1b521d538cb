// Stand-in for the host (Minecraft): a kind of block.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    /** The network id of a block state; the stand-in knows no states, so always 0. */
    public static int getId(BlockState state) {
        return 0;
    }
}
