// Stand-in for the host (Minecraft): where an entity holds or wears an item.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND,
    OFFHAND,
    FEET,
    HEAD
}
