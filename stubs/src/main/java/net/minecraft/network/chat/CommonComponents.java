// Stand-in for the host (Minecraft): shared UI texts.
package net.minecraft.network.chat;

public class CommonComponents {
    public static final Component GUI_CANCEL = Component.literal("Cancel");
}
