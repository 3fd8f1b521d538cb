// Stand-in for the host (Minecraft): the GUI pass renderer (a mixin target only; it draws nothing).
package net.minecraft.client.gui.render;

public class GuiRenderer {
}
