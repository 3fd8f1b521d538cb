// Stand-in for the host (Minecraft): the sound engine. It plays nothing; a reload opens its library again.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Library;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundEngine {
    private final Library library = new Library();

    public enum PlayResult {
        STARTED,
        NOT_STARTED
    }

    /** Closes the library's device and opens one again. */
    public void reload() {
        library.cleanup();
        library.init(null, false);
    }

    public PlayResult play(SoundInstance sound) {
        return PlayResult.NOT_STARTED;
    }

    /** Whether the output device should be switched; the stand-in has no device. */
    private boolean shouldChangeDevice() {
        return false;
    }
}
