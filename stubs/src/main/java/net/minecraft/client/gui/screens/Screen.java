// Stand-in for the host (Minecraft): a full-window GUI screen with a list of widgets.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class Screen {
    private static final int KEY_ESCAPE = 256;

    protected final Component title;
    public Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private AbstractWidget focused;

    protected Screen(Component title) {
        this.title = title;
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft.font;
    }

    /** Sizes the screen, drops its widgets and builds it again. */
    public void init(int width, int height) {
        this.width = width;
        this.height = height;
        widgets.clear();
        focused = null;
        init();
    }

    protected void init() {
    }

    /** The screen's widgets, in the order they were added. */
    public List<AbstractWidget> widgets() {
        return widgets;
    }

    public AbstractWidget getFocused() {
        return focused;
    }

    public void extractRenderStateWithTooltipAndSubtitles(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        extractRenderState(g, mouseX, mouseY, delta);
    }

    /** The background, then each visible widget's label at its corner. */
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        extractBackground(g, mouseX, mouseY, delta);
        for (AbstractWidget w : widgets)
            if (w.visible) g.text(minecraft.font, w.getMessage().getString(), w.x, w.y, -1, true);
    }

    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
    }

    public void mouseMoved(double mouseX, double mouseY) {
    }

    /** Passes the click to the topmost visible, active widget under it, which then takes focus. */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (int i = widgets.size() - 1; i >= 0; i--) {
            AbstractWidget w = widgets.get(i);
            if (w.active && w.isMouseOver(event.x(), event.y())) {
                focused = w;
                w.onClick(event, doubleClick);
                return true;
            }
        }
        focused = null;
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        return false;
    }

    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    /** Escape closes the screen when it allows it; other keys go to the focused widget. */
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == KEY_ESCAPE && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(event);
    }

    public boolean charTyped(CharacterEvent event) {
        return focused != null && focused.charTyped(event);
    }

    /** Called once per client tick while the screen is open. */
    public void tick() {
    }

    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    /** Called when the screen stops being shown. */
    public void removed() {
    }

    public boolean isPauseScreen() {
        return true;
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }
}
