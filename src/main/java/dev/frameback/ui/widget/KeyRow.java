/*
 * Edits a KeyMapping through a field that toggles capture mode on click, plus a round clear button
 * drawn only while the mapping is bound and not capturing. While capturing, the next key event
 * ends capture: Escape cancels, any other key becomes the new binding. Each change goes through
 * apply, which sets the key, refreshes the key lookup with resetMapping and saves the game
 * options. Click tests against the field and button positions stored by the latest render.
 */
package dev.frameback.ui.widget;

import com.mojang.blaze3d.platform.InputConstants;

import dev.frameback.compat.Input;
import dev.frameback.ui.Anim;
import dev.frameback.ui.Canvas;
import dev.frameback.ui.render.Spring;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/** A vanilla keybind — click the field, press a key, press Esc to cancel; the × clears it. */
public final class KeyRow extends Row {

    private final KeyMapping mapping;
    private final Spring listen = Anim.bouncy(0f);
    private boolean capturing;
    /**
     * Field left edge, field width and clear-button left edge, set during render and hit-tested in
     * click.
     */
    private float fx, fw, cx;

    /**
     * Reports the same flag as capturing().
     */
    public boolean listening() { return capturing; }

    public KeyRow(KeyMapping mapping, Component description) {
        super(Component.translatable(mapping.getName()), description);
        this.mapping = mapping;
    }

    @Override public void render(Canvas c, float x, float y, float w, Ui ui) {
        drawLabel(c, x, y, w, ui);
        float a = ui.alpha();

        listen.target = capturing ? 1f : 0f;
        listen.update(ui.dt());

        fw = 74;
        // The 12-unit clear button sits against the right padding and the 74-unit field ends 6
        // units to its left.
        cx = x + w - 10 - 12;
        fx = cx - 6 - fw;
        float fy = y + 4;
        float glow = Anim.clamp01(listen.value);
        c.rect(fx, fy, fw, 16, 6, Canvas.alpha(Canvas.lerp(0x55000000, 0x330A84FF, glow), a));
        if (glow > 0.01f) c.ring(fx, fy, fw, 16, 6, Canvas.alpha(Style.ACCENT, a * glow), Canvas.alpha(Style.ACCENT, a * glow));

        String text = capturing
                ? Component.translatable("frameback.settings.press_key").getString()
                : (mapping.isUnbound() ? Component.translatable("frameback.settings.not_set").getString() : mapping.getTranslatedKeyMessage().getString());
        int color = capturing ? Style.ACCENT : (mapping.isUnbound() ? Style.FAINT : Style.TEXT);
        c.textCentered(text, fx + fw / 2f, fy + 8, 1f, Canvas.alpha(color, a), false);

        if (!mapping.isUnbound() && !capturing) {
            boolean hover = ui.over(cx, fy + 2, 12, 12);
            c.rect(cx, fy + 2, 12, 12, 6, Canvas.alpha(hover ? Style.CONTROL_HOVER : Style.CONTROL, a));
            c.textCentered("×", cx + 6, fy + 8, 1f, Canvas.alpha(Style.TEXT, a), false);
        }
    }

    @Override public boolean click(double mx, double my, float x, float y, float w, int button) {
        float fy = y + 4;
        // The field and the clear button share this 16-unit vertical band, so anything outside it
        // is rejected first.
        if (my < fy || my > fy + 16) return false;
        // The clear area is tested before the field; the bound check matches when the × is drawn,
        // and clearing sets the key to UNKNOWN.
        if (mx >= cx && mx <= cx + 12 && !mapping.isUnbound()) { apply(InputConstants.UNKNOWN); return true; }
        // Clicking the field again while capturing cancels capture without changing the binding.
        if (mx >= fx && mx <= fx + fw) { capturing = !capturing; return true; }
        return false;
    }

    @Override public boolean key(Input.Key e) {
        if (!capturing) return false;
        // Capture ends on any key, and true is returned so the key is consumed even when it was
        // Escape.
        capturing = false;
        if (e.key() != GLFW.GLFW_KEY_ESCAPE) {
            apply(InputConstants.getKey(new KeyEvent(e.key(), e.scancode(), e.modifiers())));
        }
        return true;
    }

    public boolean capturing() { return capturing; }

    /**
     * resetMapping refreshes the key lookup after the change, and options.save writes the binding
     * out so it persists.
     */
    private void apply(InputConstants.Key key) {
        mapping.setKey(key);
        KeyMapping.resetMapping();
        Minecraft.getInstance().options.save();
    }

    public void resetToDefault() {
        apply(mapping.getDefaultKey());
    }
}
