// Stand-in for the host (Minecraft): the client singleton. Outside a world it has no level, player or connection.
package net.minecraft.client;

import java.io.File;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.platform.Window;

import dev.frameback.export.ExportJob;
import dev.frameback.mixin.MinecraftAccessor;
import dev.frameback.replay.ReplayScreen;
import dev.frameback.replay.ReplaySession;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.debug.DebugScreenEntryList;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.server.DownloadedPackSource;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

/** MinecraftAccessor and MinecraftMixin's hooks stand in for the mod's mixins on this class. */
public class Minecraft implements MinecraftAccessor {
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options;
    public final Font font;
    public final Gui gui;
    public final GameRenderer gameRenderer;
    public final KeyboardHandler keyboardHandler;
    public final MouseHandler mouseHandler;
    public final DebugScreenEntryList debugEntries;
    public final LevelRenderer levelRenderer;
    public ClientLevel level;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;

    private final Thread mainThread;
    private final Window window;
    private final SoundManager soundManager;
    private final TextureManager textureManager;
    private final ResourceManager resourceManager;
    private final PackRepository resourcePackRepository;
    private final DownloadedPackSource downloadedPackSource;
    private final DeltaTracker.Timer deltaTracker;
    private final User user;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ClientPacketListener connection;
    private ServerData currentServer;
    private Entity cameraEntity;
    /** A connection being opened, before it has a listener for play. */
    private Connection pendingConnection;
    private volatile boolean running = true;

    protected Minecraft() {
        // Set first, so parts that look up the client while being built get this one.
        instance = this;
        mainThread = Thread.currentThread();
        gameDirectory = FabricLoader.getInstance().getGameDir().toFile();
        window = new Window();
        options = new Options();
        keyboardHandler = new KeyboardHandler();
        mouseHandler = new MouseHandler();
        deltaTracker = new DeltaTracker.Timer();
        user = new User("Player", UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes()));
        resourceManager = new ResourceManager();
        resourcePackRepository = new PackRepository();
        downloadedPackSource = new DownloadedPackSource();
        soundManager = new SoundManager();
        textureManager = new TextureManager();
        debugEntries = new DebugScreenEntryList();
        font = new Font();
        gameRenderer = new GameRenderer();
        levelRenderer = new LevelRenderer();
        gui = new Gui();
    }

    public static synchronized Minecraft getInstance() {
        return instance != null ? instance : new Minecraft();
    }

    public Window getWindow() {
        return window;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public PackRepository getResourcePackRepository() {
        return resourcePackRepository;
    }

    public DownloadedPackSource getDownloadedPackSource() {
        return downloadedPackSource;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public User getUser() {
        return user;
    }

    /** The connection to the server of the current world, or null outside a world. */
    public ClientPacketListener getConnection() {
        return connection;
    }

    /** The multiplayer server played on, or null (singleplayer, or no world). */
    public ServerData getCurrentServer() {
        return currentServer;
    }

    /** Host side: enter or leave a world's connection. */
    public void setConnection(ClientPacketListener connection, ServerData server) {
        this.connection = connection;
        this.currentServer = server;
    }

    public Entity getCameraEntity() {
        return cameraEntity;
    }

    public void setCameraEntity(Entity entity) {
        cameraEntity = entity;
    }

    public boolean hasSingleplayerServer() {
        return false;
    }

    /** While an export captures, the video's frame rate (MinecraftMixin's hook at RETURN). */
    public int getFps() {
        ExportJob job = ExportJob.current();
        return job != null && ExportJob.capturing() ? job.fps() : 60;
    }

    public boolean isWindowActive() {
        return true;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == mainThread;
    }

    /** Queues a task for the client thread; it runs at the host's next {@link #runTasks()}. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Same as {@link #execute}. */
    public void schedule(Runnable task) {
        tasks.add(task);
    }

    /** Host side: runs the tasks queued so far (tasks they queue wait for the next call). */
    public void runTasks() {
        for (int n = tasks.size(); n > 0; n--) {
            Runnable task = tasks.poll();
            if (task == null) break;
            task.run();
        }
    }

    /** Asks the client to shut down; the host's loop reads {@link #isRunning()}. */
    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public void frameback$setPendingConnection(Connection connection) {
        pendingConnection = connection;
    }

    /** Leaves the current world and server, closing their connection, and goes back to the title screen. */
    public void disconnectWithProgressScreen() {
        Component reason = Component.translatable("disconnect.quitting");
        if (connection != null && connection.getConnection() != null) connection.getConnection().disconnect(reason);
        if (pendingConnection != null) pendingConnection.disconnect(reason);
        level = null;
        player = null;
        gameMode = null;
        cameraEntity = null;
        connection = null;
        currentServer = null;
        pendingConnection = null;
        gui.setScreen(new TitleScreen());
    }

    /** Sets the GUI scale from the option, then re-lays out the open screen at the window's GUI size. */
    public void resizeGui() {
        window.setGuiScale(options.guiScale().get());
        if (gui.screen() != null) gui.screen().init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public void updateTitle() {
        window.setTitle("Minecraft");
    }

    /** Opens the pause menu, unless a screen is already open. MinecraftMixin's hook at HEAD opens
     *  the replay menu instead during a ready replay, and nothing during an export's capture. */
    public void pauseGame(boolean pauseOnly) {
        if (ExportJob.capturing()) return;
        ReplaySession replay = ReplaySession.current();
        if (replay != null && replay.ready()) {
            if (gui.screen() != null) return;
            replay.setUiHidden(false);
            gui.setScreen(new ReplayScreen());
            return;
        }
        if (gui.screen() == null) gui.setScreen(new PauseScreen());
    }

    /** Acts on the gameplay key bindings each tick; the stand-in has no gameplay to drive. */
    public void handleKeybinds() {
    }
}
