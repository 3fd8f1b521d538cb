// Stand-in for the host (Minecraft): the client options, held in memory.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

import org.lwjgl.glfw.GLFW;

public class Options {
    private static final KeyMapping.Category MOVEMENT =
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath("minecraft", "movement"));
    private static final KeyMapping.Category GAMEPLAY =
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath("minecraft", "gameplay"));

    public final KeyMapping keyUp = new KeyMapping("key.forward", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_W, MOVEMENT);
    /**
     * Minecraft binds attack and use to the left and right mouse buttons by default; in this stub
     * both start unbound.
     */
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(), GAMEPLAY);
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(), GAMEPLAY);

    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    private final OptionInstance<Integer> biomeBlendRadius = new OptionInstance<>(2);
    private final OptionInstance<CloudStatus> cloudStatus = new OptionInstance<>(CloudStatus.ON);
    private final OptionInstance<Boolean> entityShadows = new OptionInstance<>(true);
    /** 0 means automatic. */
    private final OptionInstance<Integer> guiScale = new OptionInstance<>(2);
    private final OptionInstance<Boolean> enableVsync = new OptionInstance<>(true);
    private final OptionInstance<Boolean> forceUnicodeFont = new OptionInstance<>(false);
    private final OptionInstance<Integer> framerateLimit = new OptionInstance<>(120);
    private final OptionInstance<InactivityFpsLimit> inactivityFpsLimit = new OptionInstance<>(InactivityFpsLimit.AFK);
    private final OptionInstance<Boolean> operatorItemsTab = new OptionInstance<>(false);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }

    public OptionInstance<Integer> biomeBlendRadius() {
        return biomeBlendRadius;
    }

    public OptionInstance<CloudStatus> cloudStatus() {
        return cloudStatus;
    }

    public OptionInstance<Boolean> entityShadows() {
        return entityShadows;
    }

    public OptionInstance<Integer> guiScale() {
        return guiScale;
    }

    public OptionInstance<Boolean> enableVsync() {
        return enableVsync;
    }

    public OptionInstance<Boolean> forceUnicodeFont() {
        return forceUnicodeFont;
    }

    public OptionInstance<Integer> framerateLimit() {
        return framerateLimit;
    }

    public OptionInstance<InactivityFpsLimit> inactivityFpsLimit() {
        return inactivityFpsLimit;
    }

    public OptionInstance<Boolean> operatorItemsTab() {
        return operatorItemsTab;
    }

    /** The volume slider of one sound category, 0..1: every slider stays at full. */
    public float getSoundSourceVolume(SoundSource source) {
        // Minecraft returns the player's slider setting here; this stub ignores the category and
        // always returns full volume, so the final volume is always 1.
        return 1.0f;
    }

    /** The volume a sound of this category plays at: its slider times the master slider. */
    public float getFinalSoundSourceVolume(SoundSource source) {
        float own = getSoundSourceVolume(source);
        return source == SoundSource.MASTER ? own : own * getSoundSourceVolume(SoundSource.MASTER);
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType type) {
        cameraType = type;
    }

    /** Writes the options file; the stand-in keeps options in memory only. */
    public void save() {
    }
}
