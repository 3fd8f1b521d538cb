package dev.frameback.screen;

import com.mojang.blaze3d.platform.InputConstants;

import dev.frameback.compat.Input;
import dev.frameback.ui.Canvas;
import dev.frameback.ui.widget.KeyRow;
import dev.frameback.ui.widget.Ui;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A shortcut row of the settings: click the field, press a key; the tab's reset puts the default back. */
class KeyRebindTest {
    @Test
    void rebindIsStoredAndResetRestoresTheDefault() {
        KeyMapping mapping = new KeyMapping("key.frameback.save_clip", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_F8,
                KeyMapping.Category.register(Identifier.fromNamespaceAndPath("frameback", "main")));
        KeyRow row = new KeyRow(mapping, Component.literal(""));
        Canvas c = Canvas.begin(new GuiGraphicsExtractor());
        row.render(c, 0, 0, 300, new Ui(-1, -1, 0f, 1f, 0f));
        c.end();

        // The field sits left of the clear button at the row's right end.
        assertTrue(row.click(230, 10, 0, 0, 300, 0));
        assertTrue(row.key(new Input.Key(GLFW.GLFW_KEY_F6, 0, 0)));
        assertEquals(GLFW.GLFW_KEY_F6, mapping.getBoundKey().getValue());

        // Esc while listening cancels without a change; × clears the binding.
        row.click(230, 10, 0, 0, 300, 0);
        row.key(new Input.Key(GLFW.GLFW_KEY_ESCAPE, 0, 0));
        assertEquals(GLFW.GLFW_KEY_F6, mapping.getBoundKey().getValue());
        row.click(284, 10, 0, 0, 300, 0);
        assertTrue(mapping.isUnbound());

        row.resetToDefault();
        assertEquals(GLFW.GLFW_KEY_F8, mapping.getBoundKey().getValue());
    }
}
