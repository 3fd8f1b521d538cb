// Stand-in for the host (Minecraft): the shader stages a pipeline is built from.
package com.mojang.blaze3d.shaders;

public enum ShaderType {
    VERTEX,
    FRAGMENT
}
