// Stand-in for the host (Minecraft with Fabric Loader and Mod Menu): starts the mod, ticks and renders, reads input from a script.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;
import com.terraformersmc.modmenu.api.ModMenuApi;

import dev.frameback.export.ExportJob;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientHandshakePacketListenerImpl;
import net.minecraft.client.multiplayer.LevelLoadTracker;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.network.protocol.ProtocolTable;
import net.minecraft.network.protocol.configuration.ConfigurationPacketTypes;
import net.minecraft.network.protocol.configuration.ConfigurationProtocols;
import net.minecraft.network.protocol.game.GamePacketTypes;
import net.minecraft.network.protocol.game.GameProtocols;
import net.minecraft.network.protocol.login.LoginPacketTypes;
import net.minecraft.network.protocol.login.LoginProtocols;
import net.minecraft.network.protocol.login.ServerboundHelloPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.lwjgl.glfw.GLFW;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Script lines: {@code key F8} (a GLFW key name, after modifiers: {@code key ctrl+shift+Z}),
 * {@code click X Y}, {@code dclick X Y}, {@code move X Y} and {@code drag X1 Y1 X2 Y2} (GUI units),
 * {@code type TEXT}, {@code wait N} (ticks), {@code look} (the text the last frame drew), {@code join}
 * and {@code leave} (a stand-in server's world), {@code attack} (the attack key), {@code pick PATH}
 * (what the next file dialog answers), {@code modmenu} (the mod's config screen over the open one),
 * {@code quit}.
 * Lines starting with # are skipped. The script is the file named by the first argument, else stdin.
 */
public final class Main {
    private static Minecraft mc;
    private static Screen shown;
    private static double mouseX, mouseY;
    /** The stand-in server's end of the joined world's connection: the launcher writes its frames in. */
    private static EmbeddedChannel server;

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
                    case "key" -> key(w[1].trim());
                    case "click", "dclick", "move" -> {
                        String[] xy = w[1].trim().split(" +");
                        moveMouse(Double.parseDouble(xy[0]), Double.parseDouble(xy[1]), false);
                        // The hand takes a moment from the move to the press: a frame is drawn there first.
                        if (!w[0].equals("move")) frame();
                        // A double click is a second click soon after the first.
                        for (int n = w[0].equals("dclick") ? 2 : w[0].equals("click") ? 1 : 0, i = 0; i < n; i++) {
                            MouseButtonEvent e = new MouseButtonEvent(mouseX, mouseY, new MouseButtonInfo(0, 0));
                            if (mc.gui.screen() != null) mc.gui.screen().mouseClicked(e, i == 1);
                            if (mc.gui.screen() != null) mc.gui.screen().mouseReleased(e);
                        }
                    }
                    case "drag" -> {
                        double[] xy = Arrays.stream(w[1].trim().split(" +")).mapToDouble(Double::parseDouble).toArray();
                        drag(xy[0], xy[1], xy[2], xy[3]);
                    }
                    case "attack" -> attack();
                    case "pick" -> Files.writeString(Files.createDirectories(FabricLoader.getInstance().getGameDir()).resolve("pick"), w[1].trim());
                    case "look" -> {
                        System.out.println("look:");
                        mc.gameRenderer.lastFrame.texts.forEach(t -> System.out.println("  " + t));
                    }
                    case "join" -> join();
                    case "leave" -> {
                        // Closing the connection is the tap's channelInactive.
                        mc.disconnectWithProgressScreen();
                        server = null;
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
            } catch (RuntimeException | LinkageError | InterruptedException | IOException e) {
                System.out.println("failed: " + line);
                e.printStackTrace(System.out);
            }
            showScreen();
        }
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(mc);
        System.exit(0);
    }

    private static long nextTick;

    /** One client tick, then one frame; ticks run 20 a second, as the game's, but while an export
     *  captures, at the frame rate the game reports (the video's). */
    private static void tick() throws InterruptedException {
        long now = System.nanoTime();
        if (nextTick - now > 0) Thread.sleep((nextTick - now) / 1_000_000);
        nextTick = Math.max(now, nextTick) + (ExportJob.capturing() ? 1_000_000_000L / mc.getFps() : 50_000_000L);
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(mc);
        mc.runTasks();
        if (mc.gui.screen() != null) mc.gui.screen().tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
        // While in the world, the server sends a small play frame each tick; the client's answers are dropped.
        if (server != null && server.isOpen()) {
            serve(GameProtocols.CLIENTBOUND_TEMPLATE, GamePacketTypes.CLIENTBOUND_ROTATE_HEAD, 1, 0);
            server.releaseOutbound();
        }

        frame();
    }

    private static void frame() {
        mc.gameRenderer.extract(mc.getDeltaTracker(), true);
        mc.gameRenderer.render(mc.getDeltaTracker(), true);
        showScreen();
    }

    /** Moves the mouse to X,Y (GUI units), left button held or not, as the game's mouse handler reports a move. */
    private static void moveMouse(double x, double y, boolean left) {
        mouseX = x;
        mouseY = y;
        mc.mouseHandler.set(x * mc.getWindow().getGuiScale(), y * mc.getWindow().getGuiScale(), left);
        if (mc.gui.screen() != null) mc.gui.screen().mouseMoved(x, y);
    }

    /** A frame with the mouse at X1,Y1, a left press there, moves of at most 8 GUI units to X2,Y2
     *  (a frame after each, as the cursor moves while the game runs), each a drag, then the release. */
    private static void drag(double x1, double y1, double x2, double y2) throws InterruptedException {
        moveMouse(x1, y1, false);
        frame();
        mc.mouseHandler.set(mc.mouseHandler.xpos(), mc.mouseHandler.ypos(), true);
        if (mc.gui.screen() != null) mc.gui.screen().mouseClicked(new MouseButtonEvent(x1, y1, new MouseButtonInfo(0, 0)), false);
        int steps = (int) Math.max(1, Math.ceil(Math.hypot(x2 - x1, y2 - y1) / 8));
        for (int i = 1; i <= steps; i++) {
            double fromX = mouseX, fromY = mouseY;
            moveMouse(x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps, true);
            if (mc.gui.screen() != null) mc.gui.screen().mouseDragged(
                    new MouseButtonEvent(mouseX, mouseY, new MouseButtonInfo(0, 0)), mouseX - fromX, mouseY - fromY);
            tick();
        }
        mc.mouseHandler.set(mc.mouseHandler.xpos(), mc.mouseHandler.ypos(), false);
        if (mc.gui.screen() != null) mc.gui.screen().mouseReleased(new MouseButtonEvent(x2, y2, new MouseButtonInfo(0, 0)));
    }

    /** The attack key: the living entity within reach is attacked (a miss only resets the attack
     *  strength), then the main hand swings. */
    private static void attack() {
        LocalPlayer player = mc.player;
        Entity target = null;
        for (Entity e : mc.level.entitiesForRendering())
            if (e != player && e instanceof LivingEntity && e.isAlive() && e.distanceToSqr(player) <= 9) target = e;
        if (target != null) mc.gameMode.attack(player, target);
        else player.resetAttackStrengthTicker();
        player.swing(InteractionHand.MAIN_HAND);
    }

    /** Joins a stand-in server as the game does; the world is entered when the client reads the play login. */
    private static void join() {
        ServerData data = new ServerData("Stand-in server", "localhost");
        mc.setConnection(null, data);
        server = new EmbeddedChannel();
        Connection connection = Connection.connect(server);
        connection.initiateServerboundPlayConnection(data.ip, 25565, new ClientHandshakePacketListenerImpl(
                connection, mc, data, mc.gui.screen(), false, null, c -> {}, new LevelLoadTracker(), null));
        connection.send(new ServerboundHelloPacket(mc.getUser().getName(), mc.getUser().getProfileId()));
        mc.frameback$setPendingConnection(connection);
        mc.gui.setScreen(null);
        serve(LoginProtocols.CLIENTBOUND_TEMPLATE, LoginPacketTypes.CLIENTBOUND_LOGIN_FINISHED);
        // A registry frame: its name, then no entries.
        ByteBuf registry = Unpooled.buffer();
        new FriendlyByteBuf(registry).writeVarInt(id(ConfigurationProtocols.CLIENTBOUND_TEMPLATE,
                ConfigurationPacketTypes.CLIENTBOUND_REGISTRY_DATA)).writeUtf("minecraft:dimension_type").writeVarInt(0);
        server.writeInbound(registry);
        serve(ConfigurationProtocols.CLIENTBOUND_TEMPLATE, ConfigurationPacketTypes.CLIENTBOUND_FINISH_CONFIGURATION);
        serve(GameProtocols.CLIENTBOUND_TEMPLATE, GamePacketTypes.CLIENTBOUND_LOGIN, 0, 0, 0, 1);
    }

    /** Writes one frame from the stand-in server: the packet's id, then the body bytes. */
    private static void serve(ProtocolInfo.DetailsProvider protocol, PacketType<?> type, int... body) {
        ByteBuf frame = Unpooled.buffer();
        new FriendlyByteBuf(frame).writeVarInt(id(protocol, type));
        for (int b : body) frame.writeByte(b);
        server.writeInbound(frame);
    }

    private static int id(ProtocolInfo.DetailsProvider protocol, PacketType<?> type) {
        return ((ProtocolTable<?, ?>) protocol).idOf(type);
    }

    /** A key press and release, with the modifiers before it held (ctrl+shift+Z): to the open screen
     *  and its listeners, else to the mappings bound to it. */
    private static void key(String keys) throws Exception {
        String[] names = keys.split("\\+");
        int code = glfw("KEY_" + names[names.length - 1]), modifiers = 0;
        List<Integer> held = new ArrayList<>();
        for (int i = 0; i < names.length - 1; i++) {
            String modifier = names[i].equalsIgnoreCase("ctrl") ? "control" : names[i];
            modifiers |= glfw("MOD_" + modifier);
            held.add(glfw("KEY_LEFT_" + modifier));
        }
        held.add(code);
        KeyEvent event = new KeyEvent(code, 0, modifiers);
        Screen screen = mc.gui.screen();
        held.forEach(k -> InputConstants.setKeyDown(k, true));
        if (screen != null) {
            screen.keyPressed(event);
            ScreenKeyboardEvents.afterKeyPress(screen).invoker().afterKeyPress(screen, event);
        } else if (code == InputConstants.KEY_ESCAPE) {
            mc.pauseGame(false);
        } else {
            for (KeyMapping k : KeyMappingHelper.mappings())
                if (k.getBoundKey().equals(InputConstants.getKey(event))) k.click();
        }
        held.forEach(k -> InputConstants.setKeyDown(k, false));
    }

    /** GLFW_<name> (KEY_F8, MOD_SHIFT), read from GLFW's class file: touching the class would load its native library. */
    private static int glfw(String name) throws Exception {
        int[] code = {-1};
        try (InputStream in = GLFW.class.getResourceAsStream("GLFW.class")) {
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public FieldVisitor visitField(int access, String field, String desc, String sig, Object value) {
                    if (field.equals("GLFW_" + name.toUpperCase())) code[0] = (Integer) value;
                    return null;
                }
            }, ClassReader.SKIP_CODE);
        }
        if (code[0] < 0) throw new IllegalArgumentException("no GLFW constant named " + name);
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
