// Stand-in for the host (Minecraft): anything that moves in the world; plain position and rotation state.
package net.minecraft.world.entity;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final int id = NEXT_ID.incrementAndGet();
    private final UUID uuid = UUID.randomUUID();
    private final EntityType<?> type;
    private final SynchedEntityData entityData = new SynchedEntityData();
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private boolean onGround;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean silent;
    protected float eyeHeight;

    // Last tick's position and rotation, for render interpolation.
    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;
    public float yRotO;
    public float xRotO;

    public Entity() {
        this(new EntityType<>());
    }

    public Entity(EntityType<?> type) {
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public EntityType<?> getType() {
        return type;
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    /**
     * Always true in this stub; Minecraft's Entity gives false once the entity has been removed.
     */
    public boolean isAlive() {
        return true;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public double getEyeY() {
        return position.y + eyeHeight;
    }

    public int getBlockX() {
        return (int) Math.floor(position.x);
    }

    public int getBlockZ() {
        return (int) Math.floor(position.z);
    }

    public BlockPos blockPosition() {
        return new BlockPos(getBlockX(), (int) Math.floor(position.y), getBlockZ());
    }

    public Vec3 position() {
        return position;
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    /** The position between last tick's and this tick's. */
    public Vec3 getPosition(float partialTick) {
        return new Vec3(lerp(partialTick, xo, position.x), lerp(partialTick, yo, position.y),
                lerp(partialTick, zo, position.z));
    }

    public double distanceToSqr(Entity other) {
        double dx = getX() - other.getX();
        double dy = getY() - other.getY();
        double dz = getZ() - other.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public float getViewYRot(float partialTick) {
        return (float) lerp(partialTick, yRotO, yRot);
    }

    public float getViewXRot(float partialTick) {
        return (float) lerp(partialTick, xRotO, xRot);
    }

    /** The stand-in's entities carry no riders. */
    public List<Entity> getPassengers() {
        return List.of();
    }

    /**
     * Puts the rider at this entity's exact position, while Minecraft offsets it by the passenger
     * attachment point.
     */
    public void positionRider(Entity passenger) {
        passenger.setPos(getX(), getY(), getZ());
    }

    public boolean onGround() {
        return onGround;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    /**
     * With no setter here this stays false, while Minecraft reads a synced flag that can be set.
     */
    public boolean isSilent() {
        return silent;
    }

    public SoundSource getSoundSource() {
        return SoundSource.NEUTRAL;
    }

    private static double lerp(float t, double from, double to) {
        return from + t * (to - from);
    }
}
