package dev.frameback.ui;

import dev.frameback.FramebackClient;

import java.lang.reflect.Method;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Clip notices: shown through Spotify Island's {@code IslandActivity.show(kind, title, detail)} when
 * that mod is loaded, called by reflection, and through our own {@link ClipToast} otherwise.
 */
public final class Island {
    private static final String API = "dev.spotifyisland.api.IslandActivity";
    /**
     * Resolved once; looked keeps a failed lookup from being retried.
     */
    private static Method sharedShow;
    private static boolean looked;

    private Island() {}

    public static void progress(Component title) {
        if (!shared("progress", title.getString(), "")) ClipToast.saving(title);
    }

    public static void show(boolean success, Component title, String detail) {
        if (!shared(success ? "success" : "error", title.getString(), detail))
            ClipToast.result(success, title, detail);
    }

    private static boolean shared(String kind, String title, String detail) {
        // while one of our own screens is open, use our own toast
        Screen screen = Minecraft.getInstance().gui.screen();
        // Any screen whose class lives in our own package counts as ours.
        if (screen != null && screen.getClass().getName().startsWith("dev.frameback."))
            return false;
        Method show = sharedShow();
        if (show == null) return false;
        try {
            show.invoke(null, kind, fit(title), fit(detail));
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            FramebackClient.LOGGER.debug("Frameback: Spotify Island activity failed, using our own island", e);
            // Because looked stays true, every later notice in this session goes to ClipToast.
            sharedShow = null; // one bad call should not repeat itself forever
            return false;
        }
    }

    /** Widest text handed to the shared island, in font units. */
    private static final int SHARED_TEXT_WIDTH = 148;

    /** Shortens text with an ellipsis so it fits the shared island's width. */
    private static String fit(String text) {
        Font font = Minecraft.getInstance().font;
        // Without a font, the text is handed over unchanged.
        if (font == null || font.width(text) <= SHARED_TEXT_WIDTH) return text;
        String cut = text;
        // Drop one character at a time until the stripped text plus the ellipsis fits. Text that
        // never fits ends up as the ellipsis alone.
        while (!cut.isEmpty() && font.width(cut.strip() + "\u2026") > SHARED_TEXT_WIDTH)
            cut = cut.substring(0, cut.length() - 1);
        return cut.strip() + "\u2026";
    }

    private static Method sharedShow() {
        if (!looked) {
            looked = true;
            if (FabricLoader.getInstance().isModLoaded("spotifyisland")) try {
                sharedShow = Class.forName(API).getMethod("show", String.class, String.class, String.class);
            } catch (ReflectiveOperationException e) {
                sharedShow = null; // API missing or changed, fall back to our own toast
            }
        }
        return sharedShow;
    }
}
