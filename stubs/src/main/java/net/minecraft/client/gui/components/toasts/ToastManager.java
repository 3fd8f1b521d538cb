// Stand-in for the host (Minecraft): the corner toast notifications (none are shown here).
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public class ToastManager {
    public void extractRenderState(GuiGraphicsExtractor g) {
    }

    /** One toast on screen with its timing. */
    private static class ToastInstance {
    }
}
