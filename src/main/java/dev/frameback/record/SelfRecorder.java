package dev.frameback.record;

import dev.frameback.mixin.CreativeScreenAccessor;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Records the local player's pose, camera and interactions into the current session.
 */
public final class SelfRecorder {
    /**
     * -1 and false mean nothing has been recorded yet, so the first value seen is always emitted.
     */
    private static int lastSlot = -1;
    private static boolean lastUsing;
    private static int lastDestroy = -1;
    private static boolean lastInventory;
    private static boolean lastContainer;
    private static boolean lastCreative;
    private static int lastCreativeTab = -1;
    private static int lastCreativeScroll = -1;

    /**
     * A new session resets the tracked state, so its first tick records slot, use, break progress
     * and inventory afresh.
     */
    private static RecordingSession lastSession;
    /** Own inventory as of the last tick, null until the first snapshot; a difference marks a slot edit. */
    private static ItemStack[] lastItems;

    private SelfRecorder() {}

    public static void onFrame(float partialTick) {
        var s = Recorder.current();
        var player = Minecraft.getInstance().player;
        // current() is null while capture is off, so nothing is sampled then.
        if (s == null || player == null) return;
        // Render-interpolated world position.
        var pos = player.getPosition(partialTick);
        byte flags = 0;
        if (player.isShiftKeyDown()) flags |= SelfTrack.FLAG_SNEAK; // sneaking
        if (player.isSprinting()) flags |= SelfTrack.FLAG_SPRINT; // sprinting
        // Not in first person.
        if (Minecraft.getInstance().options.getCameraType() != CameraType.FIRST_PERSON) {
            flags |= SelfTrack.FLAG_THIRD_PERSON;
        }
        s.sample(pos.x, pos.y, pos.z, player.getViewYRot(partialTick), player.getViewXRot(partialTick), flags);
        // While a container screen is open, record the cursor as a fraction of the window size.
        var mc = Minecraft.getInstance();
        if (mc.gui.screen() instanceof AbstractContainerScreen) {
            var window = mc.getWindow();
            // The size is floored at 1 to avoid dividing by zero on a zero-size window. E.g. x 480
            // of 1920 gives 0.25.
            s.cursor((float) (mc.mouseHandler.xpos() / Math.max(1, window.getScreenWidth())),
                     (float) (mc.mouseHandler.ypos() / Math.max(1, window.getScreenHeight())));
        }
    }

    /** Records the camera when it is in third person, or in first person turned away from the player's own rotation. */
    public static void onCamera(Camera cam) {
        var s = Recorder.current();
        var mc = Minecraft.getInstance();
        var player = mc.player;
        // Skipped while the camera follows another entity.
        if (s == null || player == null || mc.getCameraEntity() != player) return;
        var pos = cam.position();
        float yaw = cam.yRot();
        float pitch = cam.xRot();
        // Modes: 1 third person back, 2 third person front, 0 first person with a rotation of its own.
        var type = mc.options.getCameraType();
        byte mode;
        if (type == CameraType.THIRD_PERSON_BACK) {
            mode = 1;
        } else if (type == CameraType.THIRD_PERSON_FRONT) {
            mode = 2;
        } else if (Math.abs(Mth.wrapDegrees(yaw - player.getYRot())) > 0.5f
                || Math.abs(pitch - player.getXRot()) > 0.5f) {
            s.camera(pos.x, pos.y, pos.z, yaw, pitch, (byte) 0);
            return;
        } else {
            return; // Standard, pose continuous with the sample track
        }
        s.camera(pos.x, pos.y, pos.z, yaw, pitch, mode);
    }

    public static void onTick(Minecraft mc) {
        var s = Recorder.current();
        var player = mc.player;
        if (s == null || player == null) return;
        if (s != lastSession) {
            lastSession = s;
            lastSlot = -1;
            lastUsing = false;
            lastDestroy = -1;
            lastItems = null;
            lastInventory = false;
            lastContainer = false;
            lastCreative = false;
        }
        recordInventoryChanges(player);
        int slot = player.getInventory().getSelectedSlot();
        if (slot != lastSlot) s.event(SelfTrack.EVENT_SLOT, slot); // hotbar slot
        lastSlot = slot;
        boolean using = player.isUsingItem();
        if (using != lastUsing) {
            // 4 use start (with the hand), 5 use stop
            s.event(using ? SelfTrack.EVENT_USE_START : SelfTrack.EVENT_USE_STOP,
                    using ? player.getUsedItemHand().ordinal() : 0);
        }
        lastUsing = using;
        // Only changes in break progress are recorded.
        int destroy = mc.gameMode != null && mc.gameMode.isDestroying() ? mc.gameMode.getDestroyStage() : -1;
        if (destroy != lastDestroy) s.event(SelfTrack.EVENT_DESTROY_PROGRESS, destroy);
        lastDestroy = destroy;
        // The inventory screen is client-only, so its opening is recorded here, with a snapshot of its contents.
        boolean inventory = mc.gui.screen() instanceof InventoryScreen;
        // The inventory screen is also a container screen, so closing it emits event 10.
        boolean container = mc.gui.screen() instanceof AbstractContainerScreen;
        if (inventory && !lastInventory) {
            s.event(SelfTrack.EVENT_INVENTORY_OPEN, SelfTrack.INVENTORY_SURVIVAL); // inventory open
            // With the inventory screen open, containerMenu is the player's own inventory menu.
            snapshotMenu(player);
        }
        boolean creative = mc.gui.screen() instanceof CreativeModeInventoryScreen;
        if (creative && !lastCreative) {
            s.event(SelfTrack.EVENT_INVENTORY_OPEN, SelfTrack.INVENTORY_CREATIVE); // creative inventory open
            // Snapshot with the creative screen's carried stack.
            snapshotMenu(player.inventoryMenu,
                ((CreativeModeInventoryScreen.ItemPickerMenu)
                    ((CreativeModeInventoryScreen) mc.gui.screen()).getMenu())
                    .getCarried());
            // Tab and scroll are recorded again for the new screen.
            lastCreativeTab = -1;
            lastCreativeScroll = -1;
        }
        if (creative) {
            // The selected tab's registry id.
            int tab = BuiltInRegistries.CREATIVE_MODE_TAB.getId(CreativeScreenAccessor.frameback$selectedTab());
            if (tab != lastCreativeTab) s.event(SelfTrack.EVENT_CREATIVE_TAB, tab);
            lastCreativeTab = tab;
            // Scroll position in thousandths.
            int scroll = Math.round(
                ((CreativeScreenAccessor) mc.gui.screen()).frameback$scroll() * 1000);
            if (scroll != lastCreativeScroll) s.event(SelfTrack.EVENT_CREATIVE_SCROLL, scroll);
            lastCreativeScroll = scroll;
        }
        // Any container screen closing.
        if (lastContainer && !container) {
            s.event(SelfTrack.EVENT_SCREEN_CLOSE, 0);
        }
        lastInventory = inventory;
        lastContainer = container;
        lastCreative = creative;
    }

    /** Snapshots the player's inventory menu whenever any slot differs from the last tick. */
    private static void recordInventoryChanges(Player player) {
        var slots = player.inventoryMenu.slots;
        // A resized slot list starts a fresh array and always snapshots.
        boolean changed = lastItems == null || lastItems.length != slots.size();
        if (changed) lastItems = new ItemStack[slots.size()];
        for (int i = 0; i < slots.size(); i++) {
            var now = slots.get(i).getItem();
            if (lastItems[i] == null || !ItemStack.matches(now, lastItems[i])) {
                // Copied, so a later change to the live stack shows up as a difference.
                lastItems[i] = now.copy();
                changed = true;
            }
        }
        // Blob type 2 marks a per-tick change; clicks and screen openings use 1.
        if (changed) snapshotMenu(player.inventoryMenu, ItemStack.EMPTY, SelfTrack.BLOB_INVENTORY);
    }

    /** Snapshots the open menu after a click in it. */
    public static void onContainerClick(Player player) {
        snapshotMenu(player);
    }

    /** The creative screen's menu carries its own cursor stack. */
    public static void onCreativeClick(CreativeModeInventoryScreen screen) {
        var player = Minecraft.getInstance().player;
        if (player != null) snapshotMenu(player.inventoryMenu,
            ((CreativeModeInventoryScreen.ItemPickerMenu) screen.getMenu()).getCarried());
    }

    private static void snapshotMenu(Player player) {
        snapshotMenu(player.containerMenu, player.containerMenu.getCarried());
    }

    private static void snapshotMenu(AbstractContainerMenu menu, ItemStack carried) {
        snapshotMenu(menu, carried, SelfTrack.BLOB_MENU);
    }

    /** Writes the menu's id, slots and carried stack as a blob of the given type. */
    private static void snapshotMenu(AbstractContainerMenu menu, ItemStack carried, byte blob) {
        var s = Recorder.current();
        var conn = Minecraft.getInstance().getConnection();
        if (s == null || conn == null) return;
        // Registry-aware because item stacks encode through the connection's registries; released
        // in finally whether or not encoding fails.
        var buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), conn.registryAccess());
        try {
            buf.writeVarInt(menu.containerId);
            buf.writeVarInt(menu.slots.size());
            for (var slot : menu.slots) ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, slot.getItem());
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, carried);
            byte[] data = new byte[buf.readableBytes()];
            buf.readBytes(data);
            s.blob(blob, data);
        } catch (RuntimeException e) {
            // Skip the snapshot if an item fails to encode.
        } finally {
            buf.release();
        }
    }

    public static void onSwing(InteractionHand hand) {
        var s = Recorder.current();
        if (s != null) s.event(hand == InteractionHand.MAIN_HAND
            ? SelfTrack.EVENT_SWING_MAIN
            : SelfTrack.EVENT_SWING_OFF, 0);
    }

    public static void onAttackCooldown() {
        var s = Recorder.current();
        if (s != null) s.event(SelfTrack.EVENT_ATTACK_COOLDOWN, 0);
    }

    public static void onAttack(Entity target) {
        var s = Recorder.current();
        // The entity's network id.
        if (s != null) s.event(SelfTrack.EVENT_ATTACK, target.getId());
    }
}
