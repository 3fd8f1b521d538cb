/*
 * Wraps the GUI renderer's call that sets a render pass's scissor rectangle.
 */
package dev.frameback.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.systems.RenderPass;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Keeps the GUI renderer's scissor rectangles at least one pixel wide and high.
 */
@Mixin(targets = "net.minecraft.client.gui.render.GuiRenderer")
public abstract class GuiScissorMixin {
    /**
     * With require = 0, the mixin still loads if this call is not found, and scissors then pass
     * through unchanged.
     */
    @WrapOperation(method = "enableScissor", require = 0, at = @At(value = "INVOKE",
            target = "Lcom/mojang/blaze3d/systems/RenderPass;enableScissor(IIII)V"))
    private void frameback$neverEmpty(RenderPass pass, int x, int y, int w, int h, Operation<Void> original) {
        // A zero or negative size becomes 1, so a width of 0 and height of 12 is passed as 1 by
        // 12.
        original.call(pass, x, y, Math.max(1, w), Math.max(1, h));
    }
}
