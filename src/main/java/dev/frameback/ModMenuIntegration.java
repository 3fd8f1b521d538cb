/*
 * Gives Mod Menu a factory that builds a QuickSettingsScreen for the given parent screen and
 * passes it, together with the parent, through FramebackClient.gate.
 */
package dev.frameback;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import dev.frameback.screen.QuickSettingsScreen;

/** Mod Menu → Frameback opens the quick settings panel. */
public final class ModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> FramebackClient.gate(new QuickSettingsScreen(parent), parent);
    }
}
