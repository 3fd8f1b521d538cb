/*
 * Drives the clip library screen headlessly: a temporary folder with one clip archive and a side
 * file becomes the clips folder, and frames are extracted until the first card has been laid out.
 * Clicks are then sent at coordinates read by reflection from that card and from the ⋯ menu's hit
 * rows. The test renames the clip, clears the name, stars it and deletes it, checking after each
 * step both the in-memory config and the config file saved on disk. Positions come from the last
 * extracted frame, so each helper works only after frame() has run at least once.
 */
package dev.frameback.screen;

import com.google.gson.Gson;

import dev.frameback.FramebackClient;
import dev.frameback.FramebackConfig;
import dev.frameback.Keys;
import dev.frameback.clip.ClipMeta;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Rename, star and delete of a clip, clicked where the library draws them. */
class LibraryScreenTest {
    /**
     * JUnit gives each test a fresh empty directory and deletes it afterwards; it is set as the
     * clips folder below.
     */
    @TempDir
    Path clips;

    private final Minecraft mc = Minecraft.getInstance();
    private LibraryScreen screen;

    /**
     * The clip's file name, also the key under which the config stores the clip's name and star,
     * so the asserts and the cleanup use it unchanged.
     */
    private static final String KEY = "2026-01-02_10-00-00.fbclip";

    /**
     * Removes every config change the test can leave and saves, so the file on disk does not carry
     * the clip's name or star into later runs; closing the screen detaches it from the shared
     * client.
     */
    @AfterEach
    void reset() {
        FramebackConfig.get().clipsFolder = "";
        FramebackConfig.get().clipNames.remove(KEY);
        FramebackConfig.get().favorites.remove(KEY);
        FramebackConfig.get().save();
        mc.gui.setScreen(null);
    }

    @Test
    void renameStarAndDeleteAClip() throws Exception {
        // The program starts the mod before any screen opens (the top bar names its keys).
        if (Keys.SAVE == null) new FramebackClient().onInitializeClient();
        FramebackConfig cfg = FramebackConfig.get();
        cfg.clipsFolder = clips.toString();
        cfg.guideDone = true;
        cfg.instantClips = false;
        Path clip = clips.resolve(KEY);
        ClipMeta meta = new ClipMeta();
        meta.createdAt = System.currentTimeMillis();
        meta.durationMs = 5000;
        meta.server = "Test";
        // The clip is a zip whose only entry is meta.json, holding the ClipMeta serialised by
        // Gson.
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(clip))) {
            z.putNextEntry(new ZipEntry("meta.json"));
            z.write(new Gson().toJson(meta).getBytes(StandardCharsets.UTF_8));
            z.closeEntry();
        }
        // A side file sharing the clip's base name; the delete step checks that it goes too.
        Path strip = clips.resolve("2026-01-02_10-00-00.fbstrip");
        Files.writeString(strip, "strip");
        // The config file that save() writes, read back to check what reached disk.
        Path saved = net.fabricmc.loader.api.FabricLoader.getInstance().getConfigDir().resolve("frameback.json");

        screen = new LibraryScreen(null);
        mc.gui.setScreen(screen);
        Object card = null;
        // Up to 200 frames, at least 10 ms apart, stopping at the first card with a positive
        // width, that is once layout has placed it; if that never happens card stays null and the
        // clicks below throw.
        for (int i = 0; i < 200 && card == null; i++) {
            frame();
            List<?> entries = (List<?>) field(screen, "entries");
            if (entries != null && !entries.isEmpty() && f(entries.get(0), "w") > 0) card = entries.get(0);
        }
        // Rename: click the title, type, Enter; stored under the file name and saved.
        clickTitle(card);
        "Best".codePoints().forEach(c -> screen.charTyped(new CharacterEvent(c, 0)));
        screen.keyPressed(new KeyEvent(GLFW.GLFW_KEY_ENTER, 0, 0));
        assertEquals("Best", cfg.clipNames.get(KEY));
        assertTrue(Files.readString(saved).contains("\"Best\""));
        // A name cleared to nothing removes the stored name.
        frame();
        clickTitle(card);
        // Four backspaces erase the four letters of "Best", leaving an empty name before Enter.
        for (int i = 0; i < 4; i++) screen.keyPressed(new KeyEvent(GLFW.GLFW_KEY_BACKSPACE, 0, 0));
        screen.keyPressed(new KeyEvent(GLFW.GLFW_KEY_ENTER, 0, 0));
        assertNull(cfg.clipNames.get(KEY));

        // Star from the card's ⋯ menu.
        moreRow(card, 3);
        assertTrue(cfg.favorites.contains(KEY));

        // Delete asks once, then removes the clip, its side files and its star.
        moreRow(card, 5);
        // The first delete click only asks, so the file is still there and the menu stays open;
        // the next moreRow therefore skips the ⋯ button and clicks the same row again.
        assertTrue(Files.exists(clip));
        moreRow(card, 5);
        assertFalse(Files.exists(clip));
        assertFalse(Files.exists(strip));
        assertFalse(cfg.favorites.contains(KEY));
        assertFalse(Files.readString(saved).contains(KEY));
        assertTrue(((List<?>) field(screen, "entries")).isEmpty());
    }

    /** Clicks the card's title where the last frame drew it. */
    private void clickTitle(Object card) throws Exception {
        // Horizontally centred on the card, 8 units below the thumbnail's bottom edge; a card at x
        // 10, w 100, y 20 with thumbH 60 is clicked at (60, 88).
        click(f(card, "x") + f(card, "w") / 2, f(card, "y") + f(card, "thumbH") + 8);
    }

    /** Opens the card's ⋯ menu (unless the last click left it open) and clicks row i. */
    private void moreRow(Object card, int i) throws Exception {
        frame();
        // A non-null moreFor means a menu is already open; otherwise the ⋯ button is hit 8 units
        // in from the card's bottom-right corner.
        if (field(screen, "moreFor") == null)
            click(f(card, "x") + f(card, "w") - 8, f(card, "y") + f(card, "h") - 8);
        List<?> hits = (List<?>) field(screen, "moreHits");
        // hits is read once, so this waits, up to 100 frames, for the screen to grow that same
        // list past index i.
        for (int n = 0; n < 100 && hits.size() <= i; n++) frame();
        Object hit = hits.get(i);
        click(f(hit, "x") + f(hit, "w") / 2, f(hit, "y") + f(hit, "h") / 2);
    }

    private void click(float x, float y) {
        // Button 0 with no modifiers, not a double click.
        screen.mouseClicked(new MouseButtonEvent(x, y, new MouseButtonInfo(0, 0)), false);
    }

    /**
     * The sleep puts at least 10 ms of real time between frames; the mouse is passed as (-1, -1)
     * with partial tick 0.
     */
    private void frame() throws InterruptedException {
        Thread.sleep(10);
        screen.extractRenderState(new GuiGraphicsExtractor(screen.width, screen.height), -1, -1, 0f);
    }

    /**
     * Looks only at fields declared on the object's own runtime class; an inherited field throws
     * NoSuchFieldException.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Record components are read through their accessor method, other objects through the field;
     * either way the value must be a Float or the cast throws.
     */
    private static float f(Object o, String name) throws Exception {
        if (o.getClass().isRecord()) {
            Method m = o.getClass().getDeclaredMethod(name);
            m.setAccessible(true);
            return (float) m.invoke(o);
        }
        return (float) field(o, name);
    }
}
