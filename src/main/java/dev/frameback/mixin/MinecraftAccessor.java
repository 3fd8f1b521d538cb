/*
 * Lets outside code overwrite the client's pending connection field with a given connection.
 */
package dev.frameback.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Minecraft.class)
public interface MinecraftAccessor {
    @Accessor("pendingConnection")
    void frameback$setPendingConnection(Connection connection);
}
