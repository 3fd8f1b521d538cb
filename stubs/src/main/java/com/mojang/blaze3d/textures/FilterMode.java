// Stand-in for the host (Minecraft): texture sampling filters.
package com.mojang.blaze3d.textures;

public enum FilterMode {
    NEAREST,
    LINEAR
}
