// Stand-in for the host (Minecraft): one concrete sound file a sound event resolves to.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;

public class Sound {
    private final Identifier path;
    private final boolean stream;
    private final int attenuationDistance;

    public Sound(Identifier path, boolean stream, int attenuationDistance) {
        this.path = path;
        this.stream = stream;
        this.attenuationDistance = attenuationDistance;
    }

    public Identifier getPath() {
        return path;
    }

    public boolean shouldStream() {
        return stream;
    }

    public int getAttenuationDistance() {
        return attenuationDistance;
    }
}
