// Stand-in for the host (Minecraft): one attribute of an entity with its modifiers.
package net.minecraft.world.entity.ai.attributes;

public class AttributeInstance {
}
