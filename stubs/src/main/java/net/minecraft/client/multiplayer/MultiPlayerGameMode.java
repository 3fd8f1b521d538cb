// Stand-in for the host (Minecraft): the local player's game mode and actions. Actions change nothing in the world here.
package net.minecraft.client.multiplayer;

import dev.frameback.record.SelfRecorder;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    private GameType playerMode;

    public MultiPlayerGameMode(GameType playerMode) {
        this.playerMode = playerMode;
    }

    public GameType getPlayerMode() {
        return playerMode;
    }

    /** Sets the mode on this client only. */
    public void setLocalMode(GameType mode) {
        playerMode = mode;
    }

    /** Whether a block is being broken; nothing is in the stand-in. */
    public boolean isDestroying() {
        return false;
    }

    /** Breaking progress 0..9, or -1 when nothing is being broken. */
    public int getDestroyStage() {
        return -1;
    }

    /** MultiPlayerGameModeMixin's call at HEAD; then, as the game, the attack strength starts over.
     *  No packet is sent. */
    public void attack(Player player, Entity target) {
        SelfRecorder.onAttack(target);
        player.resetAttackStrengthTicker();
    }

    public void handleContainerInput(int containerId, int slot, int button, ContainerInput input, Player player) {
    }
}
