// Stand-in for the host (Blaze3D): keys and the keyboard state the host reports (no GLFW calls).
package com.mojang.blaze3d.platform;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public final class InputConstants {
    private InputConstants() {
    }

    public static final int KEY_ESCAPE = GLFW.GLFW_KEY_ESCAPE;
    public static final int KEY_H = GLFW.GLFW_KEY_H;

    /** No key: an unbound mapping holds this. */
    public static final Key UNKNOWN = new Key(Type.KEYSYM, GLFW.GLFW_KEY_UNKNOWN);

    /** Keys the host currently holds down. */
    private static final Set<Integer> DOWN = ConcurrentHashMap.newKeySet();

    /**
     * The window is ignored; the host asks GLFW for the key's state on that window.
     */
    public static boolean isKeyDown(Window window, int key) {
        return DOWN.contains(key);
    }

    /** Host side: press or release a key. */
    public static void setKeyDown(int key, boolean down) {
        if (down) DOWN.add(key);
        else DOWN.remove(key);
    }

    public static Key getKey(KeyEvent event) {
        int key = event.key();
        // The scancode is ignored; the host falls back to a scancode key, not UNKNOWN, when the
        // key code is unknown.
        return key == GLFW.GLFW_KEY_UNKNOWN ? UNKNOWN : new Key(Type.KEYSYM, key);
    }

    /**
     * The host also has scancode and mouse types.
     */
    public enum Type {
        KEYSYM
    }

    public static final class Key {
        private final Type type;
        private final int value;

        public Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        /** A readable key name, e.g. "F8" or "H". */
        public Component getDisplayName() {
            return Component.literal(name(value));
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key k && k.type == type && k.value == value;
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, value);
        }

        @Override
        public String toString() {
            return type + ":" + value;
        }

        /**
         * Fixed English names; the host's come from translation keys and GLFW's key names.
         */
        private static String name(int key) {
            if (key >= GLFW.GLFW_KEY_F1 && key <= GLFW.GLFW_KEY_F25) return "F" + (key - GLFW.GLFW_KEY_F1 + 1);
            if (key >= GLFW.GLFW_KEY_KP_0 && key <= GLFW.GLFW_KEY_KP_9) return "Keypad " + (key - GLFW.GLFW_KEY_KP_0);
            if (key > GLFW.GLFW_KEY_SPACE && key <= GLFW.GLFW_KEY_GRAVE_ACCENT) return String.valueOf((char) key);
            return switch (key) {
                case GLFW.GLFW_KEY_UNKNOWN -> "Not bound";
                case GLFW.GLFW_KEY_SPACE -> "Space";
                case GLFW.GLFW_KEY_ESCAPE -> "Escape";
                case GLFW.GLFW_KEY_ENTER -> "Enter";
                case GLFW.GLFW_KEY_TAB -> "Tab";
                case GLFW.GLFW_KEY_BACKSPACE -> "Backspace";
                case GLFW.GLFW_KEY_INSERT -> "Insert";
                case GLFW.GLFW_KEY_DELETE -> "Delete";
                case GLFW.GLFW_KEY_RIGHT -> "Right Arrow";
                case GLFW.GLFW_KEY_LEFT -> "Left Arrow";
                case GLFW.GLFW_KEY_DOWN -> "Down Arrow";
                case GLFW.GLFW_KEY_UP -> "Up Arrow";
                case GLFW.GLFW_KEY_PAGE_UP -> "Page Up";
                case GLFW.GLFW_KEY_PAGE_DOWN -> "Page Down";
                case GLFW.GLFW_KEY_HOME -> "Home";
                case GLFW.GLFW_KEY_END -> "End";
                case GLFW.GLFW_KEY_LEFT_SHIFT -> "Left Shift";
                case GLFW.GLFW_KEY_RIGHT_SHIFT -> "Right Shift";
                case GLFW.GLFW_KEY_LEFT_CONTROL -> "Left Control";
                case GLFW.GLFW_KEY_RIGHT_CONTROL -> "Right Control";
                case GLFW.GLFW_KEY_LEFT_ALT -> "Left Alt";
                case GLFW.GLFW_KEY_RIGHT_ALT -> "Right Alt";
                default -> "Key " + key;
            };
        }
    }
}
