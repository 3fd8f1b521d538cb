package dev.frameback.mixin;

import dev.frameback.replay.ReplayScreen;
import dev.frameback.replay.ReplaySession;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.ItemInHandRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Removes the replay screen while the hands are drawn during a replay and puts it back right
 * after, so the hands render as if no screen were open.
 */
@Mixin(ItemInHandRenderer.class)
public abstract class ReplayHandsMixin {
    // Only used on the render thread.
    @Unique
    private static Screen frameback$hidden;

    /**
     * Paired with the RETURN hook below. The screen is removed only for the duration of
     * submitHandsWithItems.
     */
    @Inject(method = "submitHandsWithItems", at = @At("HEAD"))
    private void frameback$hideReplayScreen(CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        if (ReplaySession.active() && mc.gui.screen() instanceof ReplayScreen) {
            // Keeps the same instance, so the restore puts back this screen rather than a new one.
            frameback$hidden = mc.gui.screen();
            frameback$setScreen(mc, null);
        }
    }

    @Inject(method = "submitHandsWithItems", at = @At("RETURN"))
    private void frameback$restoreReplayScreen(CallbackInfo ci) {
        // Null unless the HEAD hook hid a screen, so nothing is restored otherwise. It is cleared
        // afterwards so a later call cannot restore a stale screen.
        if (frameback$hidden != null) {
            frameback$setScreen(Minecraft.getInstance(), frameback$hidden);
            frameback$hidden = null;
        }
    }

    /**
     * Writes the {@code screen} field directly through reflection instead of calling
     * {@code setScreen}, which would open and close screens. A failure is ignored.
     */
    @Unique
    private static void frameback$setScreen(Minecraft mc, Screen screen) {
        try {
            // The field is looked up on the runtime class of gui, and getDeclaredField does not
            // search superclasses. On failure the screen stays as it was.
            Field f = mc.gui.getClass().getDeclaredField("screen");
            f.setAccessible(true);
            f.set(mc.gui, screen);
        } catch (ReflectiveOperationException ignored) {
        }
    }
}
