package dev.frameback.mixin;

import dev.frameback.edit.ReplayHost;
import dev.frameback.edit.TimelineScreen;
import dev.frameback.export.ExportJob;
import dev.frameback.replay.ReplaySession;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Routes screens opened during a replay. While a timeline that keeps its screen is open, other
 * screens are refused. While a {@link ReplayHost} editor is open, closing the screen clears the
 * editor's child and a recorded screen (container or death screen) becomes its child instead of
 * replacing it.
 */
@Mixin(Gui.class)
public abstract class EditorScreenRouteMixin {
    @Inject(method = "setScreen", at = @At("HEAD"), cancellable = true)
    private void frameback$intoEditor(Screen screen, CallbackInfo ci) {
        // Only container and death screens count as recorded screens that the editor can take as
        // its child.
        boolean recorded = screen instanceof AbstractContainerScreen<?> || screen instanceof DeathScreen;
        // During an export of a replay, recorded screens are set normally.
        if (recorded && ExportJob.current() != null && ReplaySession.active()) {
            return;
        }
        // This also refuses null, so a timeline that keeps its screen cannot be closed through
        // setScreen.
        if (Minecraft.getInstance().gui.screen() instanceof TimelineScreen
                && TimelineScreen.keepsScreen() && !(screen instanceof TimelineScreen)) {
            ci.cancel();
            return;
        }
        if (Minecraft.getInstance().gui.screen() instanceof ReplayHost editor && ReplaySession.active()) {
            // Null closes only the child. The editor itself stays open.
            if (screen == null) {
                editor.setChild(null);
                ci.cancel();
            } else if (recorded) {
                editor.setChild(screen);
                ci.cancel();
            }
            // Any other screen replaces the editor as usual.
        }
    }
}
