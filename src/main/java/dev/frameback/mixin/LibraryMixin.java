package dev.frameback.mixin;

import com.mojang.blaze3d.audio.Library;

import dev.frameback.export.ExportAudio;

import java.nio.IntBuffer;

import org.lwjgl.openal.ALC10;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * While an export wants its own audio, the sound engine's reload opens the loopback device and
 * a context at the export's rate instead of the live device.
 */
@Mixin(Library.class)
public abstract class LibraryMixin {
    @Redirect(method = "init", at = @At(value = "INVOKE",
            target = "Lcom/mojang/blaze3d/audio/Library;openDeviceOrFallback(Ljava/lang/String;Ljava/lang/String;)J"))
    private long frameback$openDevice(String name, String systemDefault) {
        if (ExportAudio.wanted()) {
            long device = ExportAudio.openLoopbackDevice();
            if (device != 0L) {
                return device;
            }
        }
        // Not exporting, or the loopback device didn't open: the live device as usual.
        return LibraryAccessor.frameback$openDeviceOrFallback(name, systemDefault);
    }

    @Redirect(method = "init", at = @At(value = "INVOKE",
            target = "Lorg/lwjgl/openal/ALC10;alcCreateContext(JLjava/nio/IntBuffer;)J"))
    private long frameback$createContext(long device, IntBuffer attributes) {
        // loopback() holds only when the device above is ours.
        return ExportAudio.loopback()
                ? ExportAudio.createLoopbackContext(device)
                : ALC10.alcCreateContext(device, attributes);
    }
}
