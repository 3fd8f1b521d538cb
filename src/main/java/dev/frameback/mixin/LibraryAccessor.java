/*
 * Exposes the audio library's static device-opening method, which takes a device name and a system
 * default and returns a long.
 */
package dev.frameback.mixin;

import com.mojang.blaze3d.audio.Library;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Library.class)
public interface LibraryAccessor {
    @Invoker("openDeviceOrFallback")
    static long frameback$openDeviceOrFallback(String name, String systemDefault) {
        throw new AssertionError();
    }
}
