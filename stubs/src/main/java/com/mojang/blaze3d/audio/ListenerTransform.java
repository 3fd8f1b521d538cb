// Stand-in for the host (Minecraft): where the sound listener is and which way is its right.
package com.mojang.blaze3d.audio;

import net.minecraft.world.phys.Vec3;

public record ListenerTransform(Vec3 position, Vec3 right) {
}
