// Stand-in for the host (Minecraft with Fabric Loader and Mod Menu): starts the mod, ticks and renders, reads input from a script.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

import org.lwjgl.glfw.GLFW;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Script lines: {@code key F8} (a GLFW key name), {@code click X Y} (GUI units), {@code type TEXT},
 * {@code wait N} (ticks), {@code modmenu} (the mod's config screen over the open one), {@code quit}.
 * Lines starting with # are skipped. The script is the file named by the first argument, else stdin.
 */
public final class Main {
    private static Minecraft mc;
    private static Screen shown;
    private static double mouseX, mouseY;

    public static void main(String[] args) throws Exception {
        JsonObject entrypoints;
        try (InputStream in = Main.class.getResourceAsStream("/fabric.mod.json")) {
            entrypoints = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("entrypoints");
        }
        mc = Minecraft.getInstance();
        for (var name : entrypoints.getAsJsonArray("client"))
            ((ClientModInitializer) create(name.getAsString())).onInitializeClient();
        // Mod Menu creates its entrypoint only when the mod's config screen is asked for.
        JsonArray modmenu = entrypoints.getAsJsonArray("modmenu");
        mc.gui.setScreen(new TitleScreen());
        showScreen();

        BufferedReader script = args.length > 0 ? Files.newBufferedReader(Path.of(args[0]))
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // The mod may stop the client itself (mc.stop()); end of the script stops it too.
        for (String line; mc.isRunning() && (line = script.readLine()) != null; ) {
            String[] w = line.trim().split(" ", 2);
            Screen screen = mc.gui.screen();
            // A line that fails is printed and the script goes on, so one missing game part
            // (a window, a world) doesn't end the run.
            try {
                switch (w[0]) {
                    case "key" -> key(keyCode(w[1].trim()));
                    case "click" -> {
                        String[] xy = w[1].trim().split(" +");
                        mouseX = Double.parseDouble(xy[0]);
                        mouseY = Double.parseDouble(xy[1]);
                        MouseButtonEvent e = new MouseButtonEvent(mouseX, mouseY, new MouseButtonInfo(0, 0));
                        if (screen != null) screen.mouseClicked(e, false);
                        if (mc.gui.screen() != null) mc.gui.screen().mouseReleased(e);
                    }
                    case "type" -> w[1].codePoints().forEach(c -> {
                        if (mc.gui.screen() != null) mc.gui.screen().charTyped(new CharacterEvent(c, 0));
                    });
                    case "wait" -> {
                        for (int n = Integer.parseInt(w[1].trim()); n > 0 && mc.isRunning(); n--) tick();
                    }
                    case "modmenu" -> mc.gui.setScreen(((ModMenuApi) create(modmenu.get(0).getAsString()))
                            .getModConfigScreenFactory().create(screen));
                    case "quit" -> mc.stop();
                    default -> {
                        if (!w[0].isEmpty() && !w[0].startsWith("#")) System.out.println("unknown script line: " + line);
                    }
                }
            } catch (RuntimeException | LinkageError e) {
                System.out.println("failed: " + line);
                e.printStackTrace(System.out);
            }
            showScreen();
        }
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(mc);
        System.exit(0);
    }

    /** One client tick, then one frame (ticks run back to back, not 50 ms apart). */
    private static void tick() {
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(mc);
        mc.runTasks();
        if (mc.gui.screen() != null) mc.gui.screen().tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);

        // The HUD first, then the open screen (and overlay) over it, then the screen's after-extract listeners.
        GuiGraphicsExtractor g = new GuiGraphicsExtractor();
        HudElementRegistry.elements().values().forEach(h -> h.render(g, mc.getDeltaTracker()));
        Screen screen = mc.gui.screen();
        mc.gui.extractRenderState(g, (int) mouseX, (int) mouseY, 0f);
        if (screen != null) ScreenEvents.afterExtract(screen).invoker().afterExtract(screen, g, (int) mouseX, (int) mouseY, 0f);
        showScreen();
    }

    /** A key press and release: to the open screen and its listeners, else to the mappings bound to it. */
    private static void key(int code) {
        KeyEvent event = new KeyEvent(code, 0, 0);
        Screen screen = mc.gui.screen();
        InputConstants.setKeyDown(code, true);
        if (screen != null) {
            screen.keyPressed(event);
            ScreenKeyboardEvents.afterKeyPress(screen).invoker().afterKeyPress(screen, event);
        } else {
            for (KeyMapping k : KeyMappingHelper.mappings())
                if (k.getBoundKey().equals(InputConstants.getKey(event))) k.click();
        }
        InputConstants.setKeyDown(code, false);
    }

    /** GLFW_KEY_<name>, read from GLFW's class file: touching the class would load its native library. */
    private static int keyCode(String name) throws Exception {
        int[] code = {-1};
        try (InputStream in = GLFW.class.getResourceAsStream("GLFW.class")) {
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public FieldVisitor visitField(int access, String field, String desc, String sig, Object value) {
                    if (field.equals("GLFW_KEY_" + name.toUpperCase())) code[0] = (Integer) value;
                    return null;
                }
            }, ClassReader.SKIP_CODE);
        }
        if (code[0] < 0) throw new IllegalArgumentException("no GLFW key named " + name);
        return code[0];
    }

    private static Object create(String className) throws Exception {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    /** Prints the open screen when it has changed. */
    private static void showScreen() {
        Screen screen = mc.gui.screen();
        if (screen == shown) return;
        shown = screen;
        System.out.println("screen: " + (screen == null ? "none" : screen.getClass().getSimpleName()));
    }
}
