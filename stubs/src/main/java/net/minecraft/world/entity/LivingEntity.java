// Stand-in for the host (Minecraft): an entity with health, equipment and item use.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.item.ItemStack;

public class LivingEntity extends Entity {
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final AttributeMap attributes = new AttributeMap();
    private float health = 20.0f;
    private float yHeadRot;
    private InteractionHand usedItemHand = InteractionHand.MAIN_HAND;
    private boolean usingItem;

    public float yHeadRotO;

    public LivingEntity() {
    }

    public LivingEntity(EntityType<?> type) {
        super(type);
    }

    @Override
    public boolean isAlive() {
        return health > 0;
    }

    public float getHealth() {
        return health;
    }

    public float getYHeadRot() {
        return yHeadRot;
    }

    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public boolean isUsingItem() {
        return usingItem;
    }

    public InteractionHand getUsedItemHand() {
        return usedItemHand;
    }

    public void startUsingItem(InteractionHand hand) {
        usedItemHand = hand;
        usingItem = true;
    }

    public void stopUsingItem() {
        usingItem = false;
    }

    /** The stand-in plays no swing animation. */
    public void swing(InteractionHand hand) {
    }

    /**
     * Does nothing here, while Minecraft's version gives the entity an upward velocity.
     */
    public void jumpFromGround() {
    }

    /**
     * Always empty here, unlike Minecraft, which returns the effects applied to the entity.
     */
    public Collection<MobEffectInstance> getActiveEffects() {
        return List.of();
    }

    public AttributeMap getAttributes() {
        return attributes;
    }
}
