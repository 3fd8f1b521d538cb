// Stand-in for the host (Minecraft): a screen showing the progress of a task.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ProgressScreen extends Screen {
    public ProgressScreen() {
        super(Component.literal(""));
    }
}
