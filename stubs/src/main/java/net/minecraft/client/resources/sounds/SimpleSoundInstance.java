// Stand-in for the host (Minecraft): a sound instance with fixed values.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/**
 * Stores values fixed at construction, which only forUI performs; getSound always returns null
 * here, whereas the game's sound instance returns the sound file picked when the engine resolves
 * it.
 */
public class SimpleSoundInstance implements SoundInstance {
    private final Identifier identifier;
    private final SoundSource source;
    private final float volume;
    private final float pitch;
    private final boolean looping;
    private final boolean relative;
    private final Attenuation attenuation;
    private final double x;
    private final double y;
    private final double z;

    private SimpleSoundInstance(Identifier identifier, SoundSource source, float volume, float pitch,
                               boolean looping, boolean relative, Attenuation attenuation,
                               double x, double y, double z) {
        this.identifier = identifier;
        this.source = source;
        this.volume = volume;
        this.pitch = pitch;
        this.looping = looping;
        this.relative = relative;
        this.attenuation = attenuation;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** A non-positional interface sound, played at the listener. */
    public static SimpleSoundInstance forUI(SoundEvent event, float pitch, float volume) {
        return new SimpleSoundInstance(event.location(), SoundSource.MASTER, volume, pitch,
                false, true, Attenuation.NONE, 0, 0, 0);
    }

    @Override
    public Identifier getIdentifier() {
        return identifier;
    }

    @Override
    public Sound getSound() {
        return null;
    }

    @Override
    public SoundSource getSource() {
        return source;
    }

    @Override
    public boolean isLooping() {
        return looping;
    }

    @Override
    public boolean isRelative() {
        return relative;
    }

    @Override
    public float getVolume() {
        return volume;
    }

    @Override
    public float getPitch() {
        return pitch;
    }

    @Override
    public double getX() {
        return x;
    }

    @Override
    public double getY() {
        return y;
    }

    @Override
    public double getZ() {
        return z;
    }

    @Override
    public Attenuation getAttenuation() {
        return attenuation;
    }
}
