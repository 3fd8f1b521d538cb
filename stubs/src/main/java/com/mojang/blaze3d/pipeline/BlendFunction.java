// Stand-in for the host (Minecraft): how drawn colour is blended with what is already there.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.BlendFactor;

public record BlendFunction(BlendFactor source, BlendFactor destination) {
}
