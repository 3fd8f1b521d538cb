// Stand-in for the host (Minecraft): the resource (re)loading overlay.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public class LoadingOverlay extends Overlay {
    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
    }
}
