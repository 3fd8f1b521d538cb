// Stand-in for the host (Minecraft): looks up a shader's source text by id and stage.
package com.mojang.blaze3d.shaders;

import net.minecraft.resources.Identifier;

@FunctionalInterface
public interface ShaderSource {
    String get(Identifier id, ShaderType type);
}
