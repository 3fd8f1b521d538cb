// Stand-in for the host (Minecraft): the client's sound manager. It plays nothing.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.ListenerTransform;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.world.phys.Vec3;

public class SoundManager {
    private final SoundEngine soundEngine = new SoundEngine();
    private final ListenerTransform listener = new ListenerTransform(new Vec3(0.0, 0.0, 0.0), new Vec3(1.0, 0.0, 0.0));

    public SoundManager() {
    }

    public SoundEngine.PlayResult play(SoundInstance sound) {
        return soundEngine.play(sound);
    }

    /** Nothing is ever playing in the stand-in. */
    public boolean isActive(SoundInstance sound) {
        return false;
    }

    public void reload() {
        soundEngine.reload();
    }

    public ListenerTransform getListenerTransform() {
        return listener;
    }
}
