// Stand-in for the host (Minecraft): how a pipeline assembles vertices into primitives.
package com.mojang.blaze3d;

public enum PrimitiveTopology {
    TRIANGLES
}
