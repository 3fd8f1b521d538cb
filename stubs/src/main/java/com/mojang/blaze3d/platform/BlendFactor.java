// Stand-in for the host (Blaze3D): a blend factor of a blend function.
package com.mojang.blaze3d.platform;

public enum BlendFactor {
    ONE
}
