package dev.frameback.export;

import dev.frameback.FramebackClient;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Optional;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

/**
 * Renders a line of text with Minecraft's bitmap font into a transparent PNG.
 */
final class TextImage
{
	private TextImage() {}

	/**
	 * Draws {@code text} with a shadow onto a transparent image.
	 *
	 * @param textScale  size of the text, relative to the video height
	 * @param colour    RGB colour of the text
	 */
	static void render(String text, int videoHeight, float textScale, int colour, Path out)
			throws IOException
	{
		BufferedImage source = fontImage();
		// The font image is a 16 × 16 grid of glyphs, so a 128 px wide image gives 8 px cells.
		int cell = source.getWidth() / 16;
		// Each font pixel becomes a block × block square: a 1080 px video at scale 1 gives
		// round(7.71) = 8. The minimum is 2.
		int block = Math.max(2, Math.round(videoHeight / 140f * textScale));

		// Width of each glyph in the font image; space is half a cell.
		int[] widths = new int[256];
		for (int c = 0; c < 256; c++)
			widths[c] = c == 32 ? cell / 2 : glyphWidth(source, c, cell);

		int w = 0;
		for (char ch : text.toCharArray())
			w += widths[ch < 256 ? ch : '?'] + 1;

		// The extra column and row leave room for the shadow's one-pixel offset; max(1) covers
		// empty text.
		BufferedImage img = new BufferedImage(Math.max(1, (w + 1) * block), (cell + 1) * block,
				BufferedImage.TYPE_INT_ARGB);
		// The shadow first, then the text on top of it, like it does in game.
		for (int pass = 0; pass < 2; pass++)
		{
			// Quarters each channel, so white 0xFFFFFF gets the shadow 0x3F3F3F.
			int shadow = 0xFF000000 | ((colour >> 2) & 0x3F3F3F);
			int x = 0, off = pass == 0 ? 1 : 0, color = pass == 0 ? shadow : 0xFF000000 | colour;
			for (char ch : text.toCharArray())
			{
				int c = ch < 256 ? ch : '?';
				int gx = (c % 16) * cell, gy = (c / 16) * cell;
				for (int y = 0; y < cell; y++)
					for (int i = 0; i < widths[c]; i++)
						if ((source.getRGB(gx + i, gy + y) >>> 24) >= 128)
							for (int dy = 0; dy < block; dy++)
								for (int dx = 0; dx < block; dx++)
									img.setRGB((x + i + off) * block + dx, (y + off) * block + dy, color);
				x += widths[c] + 1;
			}
		}
		ImageIO.write(img, "png", out.toFile());
	}

	/** How many columns the glyph fills, up to its rightmost opaque pixel. */
	private static int glyphWidth(BufferedImage font, int c, int cell)
	{
		int gx = (c % 16) * cell, gy = (c / 16) * cell;
		// Scans from the right, so the first opaque column found sets the width; an empty glyph
		// gives 0.
		for (int i = cell - 1; i >= 0; i--)
			for (int y = 0; y < cell; y++)
				if ((font.getRGB(gx + i, gy + y) >>> 24) >= 128)
					return i + 1;
		return 0;
	}

	/** Minecraft's ASCII font image, from the loaded resources. */
	private static BufferedImage fontImage() throws IOException
	{
		Optional<Resource> res = Minecraft.getInstance().getResourceManager()
				.getResource(Identifier.withDefaultNamespace("textures/font/ascii.png"));
		if (res.isEmpty()) throw new IOException("Minecraft's font image is missing");
		try (InputStream in = res.get().open())
		{
			return ImageIO.read(in);
		}
		catch (RuntimeException e)
		{
			FramebackClient.LOGGER.warn("Frameback: couldn't read the font", e);
			throw new IOException(e);
		}
	}
}
