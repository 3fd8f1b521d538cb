package dev.frameback.mixin;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Placeholder mixin without injections; the fog colour is handled by {@link AmbienceSkyMixin}.
 */
@Mixin(Minecraft.class)
public class AmbienceFogMixin {
}
