// Stand-in for the host (Fabric API): screen events; AFTER_INIT is global, afterExtract is kept per screen.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

public final class ScreenEvents {
    private ScreenEvents() {
    }

    public static final Event<AfterInit> AFTER_INIT = new Event<>(list -> (mc, screen, w, h) -> {
        for (AfterInit l : list) l.afterInit(mc, screen, w, h);
    });

    private static final Map<Screen, Event<AfterExtract>> AFTER_EXTRACT =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** The after-extract event of one screen instance, created on first use. */
    public static Event<AfterExtract> afterExtract(Screen screen) {
        return AFTER_EXTRACT.computeIfAbsent(screen, s -> new Event<>(list -> (sc, g, mx, my, delta) -> {
            for (AfterExtract l : list) l.afterExtract(sc, g, mx, my, delta);
        }));
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface AfterExtract {
        void afterExtract(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta);
    }
}
