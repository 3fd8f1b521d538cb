// Stand-in for the host (Fabric API): per-screen key events, kept per screen instance.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

public final class ScreenKeyboardEvents {
    private ScreenKeyboardEvents() {
    }

    private static final Map<Screen, Event<AfterKeyPress>> AFTER_KEY_PRESS =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** The after-key-press event of one screen instance, created on first use. */
    public static Event<AfterKeyPress> afterKeyPress(Screen screen) {
        return AFTER_KEY_PRESS.computeIfAbsent(screen, s -> new Event<>(list -> (sc, key) -> {
            for (AfterKeyPress l : list) l.afterKeyPress(sc, key);
        }));
    }

    @FunctionalInterface
    public interface AfterKeyPress {
        void afterKeyPress(Screen screen, KeyEvent key);
    }
}
