// Stand-in for the host (Minecraft): the player this client controls, tied to the play connection.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import dev.frameback.record.SelfRecorder;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public final ClientPacketListener connection;

    public LocalPlayer(GameProfile profile, ClientPacketListener connection) {
        super(profile);
        this.connection = connection;
    }

    /** One game tick of the player; nothing moves in the stand-in. */
    public void tick() {
    }

    /** Plays a sound at the player; the stand-in plays nothing. */
    public void playSound(SoundEvent sound, float volume, float pitch) {
    }

    public boolean isCrouching() {
        return isShiftKeyDown();
    }

    /** LocalPlayerMixin's call at HEAD; no animation plays. */
    @Override
    public void swing(InteractionHand hand) {
        SelfRecorder.onSwing(hand);
    }

    /** Asks the server to respawn the player; nothing to ask in the stand-in. */
    public void respawn() {
    }
}
