// Stand-in for the host (Minecraft): the textures bound for a GUI element.
package net.minecraft.client.gui.render;

public class TextureSetup {
    private static final TextureSetup NONE = new TextureSetup();

    public static TextureSetup noTexture() {
        return NONE;
    }
}
