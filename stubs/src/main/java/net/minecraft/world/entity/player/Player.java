// Stand-in for the host (Minecraft): a player entity, with inventory, menus and experience.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import dev.frameback.record.SelfRecorder;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;

public class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();

    public final InventoryMenu inventoryMenu = new InventoryMenu();
    /** The open menu; the player's own inventory when no container is open. */
    public AbstractContainerMenu containerMenu = inventoryMenu;
    public float experienceProgress;
    public int totalExperience;
    public int experienceLevel;

    public Player() {
        this(new GameProfile(UUID.randomUUID(), "Player"));
    }

    public Player(GameProfile gameProfile) {
        this.gameProfile = gameProfile;
        this.eyeHeight = 1.62f;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    /**
     * Always false here; Minecraft asks the player's game mode.
     */
    public boolean isCreative() {
        return false;
    }

    /** PlayerMixin's call at HEAD: the local player's resets are reported. */
    public void resetAttackStrengthTicker() {
        // Only reports the reset; no attack-strength counter is set back to zero here, unlike
        // Minecraft.
        if (this instanceof LocalPlayer) SelfRecorder.onAttackCooldown();
    }

    @Override
    public SoundSource getSoundSource() {
        return SoundSource.PLAYERS;
    }
}
