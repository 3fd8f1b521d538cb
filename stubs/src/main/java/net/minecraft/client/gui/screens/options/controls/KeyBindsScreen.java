// Stand-in for the host (Minecraft): the key bindings options screen.
package net.minecraft.client.gui.screens.options.controls;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class KeyBindsScreen extends Screen {
    private final Screen lastScreen;
    private final Options options;

    public KeyBindsScreen(Screen lastScreen, Options options) {
        super(Component.literal("Key Binds"));
        this.lastScreen = lastScreen;
        this.options = options;
    }

    @Override
    public void onClose() {
        // Options are not saved when leaving, unlike Minecraft's options screens, which save them.
        minecraft.gui.setScreen(lastScreen);
    }
}
