// Stand-in for the host (Minecraft): the world as the client sees it. The host adds the entities.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final List<Entity> entities = new ArrayList<>();

    /** The entities the client knows about. */
    public Iterable<Entity> entitiesForRendering() {
        return entities;
    }

    /** Host side: add an entity to the level. */
    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    /** Plays a sound at a position on this client only; the stand-in plays nothing. */
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source,
            float volume, float pitch, boolean distanceDelay) {
    }
}
