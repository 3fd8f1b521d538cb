// Stand-in for the host (Minecraft): holds the open screen and overlay, the HUD and the chat listener.
package net.minecraft.client.gui;

import dev.frameback.edit.ReplayHost;
import dev.frameback.edit.TimelineScreen;
import dev.frameback.export.ExportJob;
import dev.frameback.replay.ReplaySession;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;

public class Gui {
    public final Hud hud = new Hud();
    private final ChatListener chatListener = new ChatListener();
    private Screen screen;
    private Overlay overlay;

    public Screen screen() {
        return screen;
    }

    /** Replaces the open screen: the old one is told it was removed, the new one is sized to the GUI,
     *  then Fabric's after-init listeners run. EditorScreenRouteMixin's hook at HEAD routes it first. */
    public void setScreen(Screen screen) {
        boolean recorded = screen instanceof AbstractContainerScreen<?> || screen instanceof DeathScreen;
        if (!(recorded && ExportJob.current() != null && ReplaySession.active())) {
            if (this.screen instanceof TimelineScreen && TimelineScreen.keepsScreen() && !(screen instanceof TimelineScreen)) return;
            if (this.screen instanceof ReplayHost editor && ReplaySession.active()) {
                if (screen == null || recorded) {
                    editor.setChild(screen);
                    return;
                }
            }
        }
        if (this.screen != null && this.screen != screen) this.screen.removed();
        this.screen = screen;
        if (screen != null) {
            var window = Minecraft.getInstance().getWindow();
            screen.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
            ScreenEvents.AFTER_INIT.invoker().afterInit(Minecraft.getInstance(), screen,
                    window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public Overlay overlay() {
        return overlay;
    }

    public void setOverlay(Overlay overlay) {
        this.overlay = overlay;
    }

    public ChatListener chatListener() {
        return chatListener;
    }

    /** One GUI frame: the open screen, then the overlay over it. */
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        if (screen != null) screen.extractRenderStateWithTooltipAndSubtitles(g, mouseX, mouseY, delta);
        if (overlay != null) overlay.extractRenderState(g, mouseX, mouseY, delta);
    }

    /** Receives chat messages to show (nothing is shown here). */
    public static class ChatListener {
        public void handleSystemMessage(Component message, boolean overlay) {
        }
    }
}
