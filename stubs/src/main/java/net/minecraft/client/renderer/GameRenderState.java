// Stand-in for the host (Minecraft): state the game renderer extracts for the frame it draws.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.state.WindowRenderState;

public class GameRenderState {
    public final WindowRenderState windowRenderState = new WindowRenderState();
}
