package dev.frameback.edit;

import net.minecraft.client.gui.screens.Screen;

/**
 * A replay screen that can show a child screen drawn over it.
 */
public interface ReplayHost {
    /**
     * The child screen currently drawn over this replay screen.
     */
    Screen child();
    void setChild(Screen child);
}
