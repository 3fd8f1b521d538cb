// Stand-in for the host (Minecraft): what the render device reports about itself.
package com.mojang.blaze3d.systems;

public record DeviceInfo(String vendorName, String name, String backendName, String driverInfo) {
}
