// Stand-in for the host (Minecraft): the sound engine. It plays nothing.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundEngine {
    public enum PlayResult {
        STARTED,
        NOT_STARTED
    }

    public PlayResult play(SoundInstance sound) {
        return PlayResult.NOT_STARTED;
    }

    /** Whether the output device should be switched; the stand-in has no device. */
    private boolean shouldChangeDevice() {
        return false;
    }
}
