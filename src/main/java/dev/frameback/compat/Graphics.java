package dev.frameback.compat;

import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.SemanticVersion;
import net.fabricmc.loader.api.VersionParsingException;

/**
 * Things that shouldn't have to care which graphics renderer they're running under.
 */
public final class Graphics {
    /**
     * Mod ids of renderers that replace what Minecraft draws with.
     */
    private static final String[] REPLACEMENT_RENDERERS = { "vulkanmod" };

    private Graphics() {
    }

    /**
     * The name of the Minecraft-replacing renderer in the install, or null.
     */
    public static String replacedBy() {
        // Checked in array order; the first installed one wins.
        for (String id : REPLACEMENT_RENDERERS) {
            Optional<ModContainer> mod = FabricLoader.getInstance().getModContainer(id);
            // The mod's display name from its metadata, not its id.
            if (mod.isPresent())
                return mod.get().getMetadata().getName();
        }
        return null;
    }

    /**
     * Whether video capture works here; it does under every renderer.
     */
    public static boolean videoCaptureSupported() {
        return true;
    }

    /**
     * Whether VulkanMod is installed and at least {@code version}: false without it.
     */
    public static boolean vulkanModAtLeast(String version) {
        Optional<ModContainer> mod = FabricLoader.getInstance().getModContainer("vulkanmod");
        if (mod.isEmpty())
            return false;
        try {
            // Compared as semantic versions, so any later build also counts as reached.
            return mod.get().getMetadata().getVersion().compareTo(SemanticVersion.parse(version)) >= 0;
        } catch (VersionParsingException e) {
            // a version that can't be parsed counts as not reached
            return false;
        }
    }
}
