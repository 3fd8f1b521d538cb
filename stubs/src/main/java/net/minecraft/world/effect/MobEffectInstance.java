// Stand-in for the host (Minecraft): an effect active on an entity.
package net.minecraft.world.effect;

public class MobEffectInstance {
}
