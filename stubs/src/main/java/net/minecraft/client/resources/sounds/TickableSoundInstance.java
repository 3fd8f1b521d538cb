// Stand-in for the host (Minecraft): a sound instance updated every tick.
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
}
