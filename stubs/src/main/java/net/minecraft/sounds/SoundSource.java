// Stand-in for the host (Minecraft): the volume categories sounds play under.
package net.minecraft.sounds;

import java.util.Locale;

public enum SoundSource {
    MASTER,
    MUSIC,
    RECORDS,
    WEATHER,
    BLOCKS,
    HOSTILE,
    NEUTRAL,
    PLAYERS,
    AMBIENT,
    VOICE;

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
