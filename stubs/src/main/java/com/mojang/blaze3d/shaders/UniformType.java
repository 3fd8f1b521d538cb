// Stand-in for the host (Minecraft): kinds of uniform a pipeline binds.
package com.mojang.blaze3d.shaders;

public enum UniformType {
    UNIFORM_BUFFER
}
