/*
 * Checks that starting the client mod registers its key mappings in a fixed order with their
 * default keys and adds the toast HUD element. It also checks that the end-of-tick handler opens
 * the library screen once the library key has been clicked. The key check looks only at mappings
 * added after the count taken before the start.
 */
package dev.frameback;

import dev.frameback.screen.LibraryScreen;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FramebackClientTest {
    @Test
    void startRegistersKeysTickHandlerAndHud() {
        // Other tests may have started the mod already in this JVM: only this start's mappings count.
        int before = KeyMappingHelper.mappings().size();
        new FramebackClient().onInitializeClient();

        // The sublist from the earlier count holds only this start's mappings, and the prefix
        // filter keeps the mod's own keys out of whatever else was registered.
        List<Integer> keys = KeyMappingHelper.mappings().subList(before, KeyMappingHelper.mappings().size()).stream()
                .filter(k -> k.getName().startsWith("key.frameback."))
                .map(k -> k.getDefaultKey().getValue()).toList();
        // GLFW uses -1 for an unknown key, which is the default value of a mapping left unbound.
        int unbound = -1;
        // The expected list follows registration order: F8 first, then three unbound mappings,
        // then F9 and F7.
        assertEquals(List.of(GLFW.GLFW_KEY_F8, unbound, unbound, unbound, GLFW.GLFW_KEY_F9, GLFW.GLFW_KEY_F7), keys);
        assertTrue(HudElementRegistry.elements().containsKey(Identifier.fromNamespaceAndPath("frameback", "toast")));

        // The end-of-tick handler turns a press of the library key into the library.
        Minecraft mc = Minecraft.getInstance();
        KeyMapping library = Keys.OPEN_CLIPS;
        // Registers a press on the mapping directly, with no real key event.
        library.click();
        // Runs the registered end-of-tick handlers at once instead of waiting for a game tick.
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
        assertInstanceOf(LibraryScreen.class, mc.gui.screen());
    }
}
