// Stand-in for the host (Minecraft): a single-line text field; typed characters append, Backspace deletes.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * Typed characters are appended at the end with no length limit, unlike Minecraft's EditBox, which
 * inserts at its cursor up to a maximum length.
 */
public class EditBox extends AbstractWidget {
    private static final int KEY_BACKSPACE = 259;

    private String value = "";

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value == null ? "" : value;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!active) return false;
        value += event.codepointAsString();
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!active || event.key() != KEY_BACKSPACE || value.isEmpty()) return false;
        value = value.substring(0, value.offsetByCodePoints(value.length(), -1));
        return true;
    }
}
