/*
 * Creates the mod's six key mappings under a single category and keeps each one in a public static
 * field for other code to poll. register() must run before those fields or all() are read, because
 * each field is null until then.
 */
package dev.frameback;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

/**
 * Frameback's key mappings, registered under their own category.
 *
 * <p>Saving a clip defaults to F8, the clips library to F9 and recording to F7; the rest start unbound.
 */
public final class Keys {
    public static KeyMapping SAVE;
    public static KeyMapping SAVE_15;
    public static KeyMapping SAVE_30;
    public static KeyMapping TOGGLE_BUFFER;
    public static KeyMapping OPEN_CLIPS;
    public static KeyMapping RECORD;

    private Keys() {}

    static void register() {
        // One category is shared by all six mappings, so they appear together in the controls
        // screen.
        KeyMapping.Category category = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("frameback", "main"));
        SAVE = key("save_clip", GLFW.GLFW_KEY_F8, category);
        // InputConstants.UNKNOWN leaves this mapping unbound until the player assigns a key.
        SAVE_15 = key("save_15", InputConstants.UNKNOWN.getValue(), category);
        SAVE_30 = key("save_30", InputConstants.UNKNOWN.getValue(), category);
        TOGGLE_BUFFER = key("toggle_buffer", InputConstants.UNKNOWN.getValue(), category);
        OPEN_CLIPS = key("open_clips", GLFW.GLFW_KEY_F9, category);
        RECORD = key("record", GLFW.GLFW_KEY_F7, category);
    }

    /** Every mapping. */
    public static KeyMapping[] all() {
        // A new array is built on each call, so callers can't change the stored mappings through
        // it.
        return new KeyMapping[]{SAVE, SAVE_15, SAVE_30, TOGGLE_BUFFER, OPEN_CLIPS, RECORD};
    }

    private static KeyMapping key(String name, int defaultKey, KeyMapping.Category category) {
        // Each name becomes the translation key "key.frameback.<name>", for example
        // "key.frameback.save_clip".
        return KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.frameback." + name,
                InputConstants.Type.KEYSYM,
                defaultKey,
                category
        ));
    }
}
