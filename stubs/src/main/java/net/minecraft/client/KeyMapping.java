// Stand-in for the host (Minecraft): a named key binding with its bound key, held state and queued clicks.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private final String name;
    private final InputConstants.Key defaultKey;
    private final Category category;
    private InputConstants.Key key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.defaultKey = keyCode == InputConstants.UNKNOWN.getValue()
                ? InputConstants.UNKNOWN : new InputConstants.Key(type, keyCode);
        this.key = defaultKey;
        this.category = category;
    }

    /** The translation key of the mapping, e.g. key.frameback.save_clip. */
    public String getName() {
        return name;
    }

    public InputConstants.Key getDefaultKey() {
        return defaultKey;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    /** The key currently bound. */
    public InputConstants.Key getBoundKey() {
        return key;
    }

    public boolean isUnbound() {
        return key.equals(InputConstants.UNKNOWN);
    }

    public Component getTranslatedKeyMessage() {
        return key.getDisplayName();
    }

    public boolean isDown() {
        return down;
    }

    public void setDown(boolean down) {
        this.down = down;
    }

    /** Takes one queued click, if there is one. */
    public boolean consumeClick() {
        synchronized (this) {
            if (clickCount == 0) return false;
            clickCount--;
            return true;
        }
    }

    /** Host side: one press of the bound key. */
    public void click() {
        synchronized (this) {
            clickCount++;
        }
    }

    /** Rebuilds the key lookup after a rebinding; the stand-in looks keys up directly, so nothing to do. */
    public static void resetMapping() {
    }

    /** A group of mappings in the controls screen. */
    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
