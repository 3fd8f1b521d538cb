package dev.frameback.mixin;

import com.mojang.blaze3d.platform.Window;

import dev.frameback.replay.ReplaySession;
import dev.frameback.ui.CursorArrow;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * During a replay, container screens are rendered with the recorded cursor
 * position as the mouse position, and the recorded cursor is drawn on top.
 */
@Mixin(Gui.class)
public abstract class ScreenCursorMixin {

    @Redirect(
        method = "extractRenderState",
        at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/screens/Screen;extractRenderStateWithTooltipAndSubtitles(Lnet/minecraft/client/gui/GuiGraphicsExtractor;IIF)V"))
    private void frameback$replayCursor(
        Screen screen, GuiGraphicsExtractor g, int mouseX, int mouseY, float delta
    ) {
        ReplaySession replay = ReplaySession.current();
        // Only container screens get the recorded cursor; every other
        // screen keeps the real mouse position.
        double[] cursor = replay != null && screen instanceof AbstractContainerScreen
            ? replay.cursorGui() : null;

        // Both ratios stay 1 outside a replay, so the real mouse position passes through
        // unchanged.
        double guiScale = 1.0;
        double matrixScale = 1.0;
        if (cursor != null) {
            // The screen's coordinate space can differ from the window's GUI
            // scale, so derive the ratio from the widths.
            Window window = Minecraft.getInstance().getWindow();
            // A zero width would divide by zero, so that case keeps the ratio at 1.
            if (screen.width > 0) {
                guiScale = (double) window.getGuiScaledWidth() / screen.width;
            }
            // A ratio this close to 1 is treated as exactly 1.
            if (Math.abs(guiScale - 1.0) < 0.02) guiScale = 1.0;
            // The overlay is drawn under the pose's scale: convert GUI pixels
            // to pose space so it lands on the same spot.
            matrixScale = Math.max(0.1, g.pose().m00());
            // Feed the screen the recorded position in its own coordinates.
            mouseX = (int) (cursor[0] / guiScale);
            // The cast truncates: a recorded x of 641 at a ratio of 2 gives 320.
            mouseY = (int) (cursor[1] / guiScale);
        }

        screen.extractRenderStateWithTooltipAndSubtitles(g, mouseX, mouseY, delta);

        if (cursor != null) {
            // Drawn after the screen so the arrow sits on top. A pose scale of 2 turns a cursor x
            // of 100 into 50 in pose space.
            CursorArrow.draw(g, (float) (cursor[0] / matrixScale),
                (float) (cursor[1] / matrixScale), (float) matrixScale);
        }
    }
}
