package dev.frameback.screen;

import com.mojang.blaze3d.platform.NativeImage;

import dev.frameback.FramebackClient;
import dev.frameback.clip.ClipFormat;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.lwjgl.system.MemoryUtil;

/**
 * Cached clip thumbnails for the montage view, one texture per clip, released by
 * {@link #releaseAll()}.
 */
public final class Thumbs {
	/**
	 * A null value records a clip with no readable thumbnail, so it isn't reopened on every call.
	 */
	private static final Map<Path, Identifier> loaded = new HashMap<>();
	private static int counter;

	private Thumbs() {
	}

	/** The thumbnail for this clip, or null if it has none or it can't be read. */
	public static Identifier get(Path clip) {
		// containsKey rather than a null check, because null results are cached too.
		if (loaded.containsKey(clip)) {
			return loaded.get(clip);
		}
		Identifier id = null;
		try (ZipFile zip = new ZipFile(clip.toFile())) {
			ZipEntry entry = zip.getEntry(ClipFormat.THUMB);
			if (entry != null) {
				byte[] png;
				try (InputStream in = zip.getInputStream(entry)) {
					png = in.readAllBytes();
				}
				ByteBuffer buf = MemoryUtil.memAlloc(png.length);
				NativeImage image;
				try {
					buf.put(png).flip();
					image = NativeImage.read(buf);
				} finally {
					MemoryUtil.memFree(buf);
				}
				// The counter is never reset, so an id is never reused, even after releaseAll().
				id = Identifier.fromNamespaceAndPath("frameback", "montage_thumb/" + counter++);
				Minecraft.getInstance().getTextureManager()
					.register(id, new DynamicTexture(() -> "Frameback thumbnail", image));
			}
		} catch (Exception e) {
			// No thumbnail is a missing texture, not an error.
			FramebackClient.LOGGER.debug("Frameback: no thumbnail for {}", clip, e);
		}
		// Cached whether or not loading worked.
		loaded.put(clip, id);
		return id;
	}

	/** Release every cached texture and clear the cache. */
	public static void releaseAll() {
		// Null entries have no texture to release.
		for (Identifier id : loaded.values()) {
			if (id != null) {
				Minecraft.getInstance().getTextureManager().release(id);
			}
		}
		loaded.clear();
	}
}
