// Stand-in for the host (Minecraft): the clouds setting.
package net.minecraft.client;

public enum CloudStatus {
    ON,
    OFF
}
