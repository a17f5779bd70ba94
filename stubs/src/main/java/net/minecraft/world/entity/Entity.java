// Stand-in for the host class net.minecraft.world.entity.Entity: not rebuilt; only what the mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private final Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData = new SynchedEntityData();

    private Vec3 position = Vec3.ZERO;
    @Nullable private Vec3 movedTo;
    private float movedYRot, movedXRot;
    public double xo, yo, zo;
    public double xOld, yOld, zOld;
    private float yRot, xRot;
    public float yRotO, xRotO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean noPhysics;
    // Set when the velocity must be sent to the client.
    public boolean needsSync;
    public int tickCount;
    public double fallDistance;

    private Pose pose = Pose.STANDING;
    private EntityDimensions dimensions;
    private float eyeHeight;

    @Nullable private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private boolean removed;

    private int airSupply;
    private int remainingFireTicks;
    private boolean invisible, glowing, onFire, sprinting, shiftKeyDown, swimming, silent, noGravity, customNameVisible, invulnerable;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        this.eyeHeight = dimensions.eyeHeight();
        this.airSupply = getMaxAirSupply();
    }

    // -- identity --------------------------------------------------------

    public EntityType<?> getType() { return type; }

    public Level level() { return level; }

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public UUID getUUID() { return uuid; }

    public void setUUID(UUID uuid) { this.uuid = uuid; }

    /**
     * Always the type's name here, with no custom name as in the game.
     */
    public Component getName() { return type.getDescription(); }

    public RandomSource getRandom() { return random; }

    public SynchedEntityData getEntityData() { return entityData; }

    public DamageSources damageSources() { return level.damageSources(); }

    public boolean isAlive() { return !removed; }

    public boolean isRemoved() { return removed; }

    public void discard() {
        removed = true;
        stopRiding();
        for (Entity passenger : List.copyOf(passengers)) passenger.stopRiding();
    }

    /**
     * Unlike the game, fireImmune() is not checked here: every burning entity loses one fire tick
     * per tick and is hurt, while the game burns fire-immune ones off faster without damage.
     */
    public void tick() {
        // A move the server sent this client copy is taken at its tick, after the old position was kept.
        if (movedTo != null) {
            setPos(movedTo);
            setYRot(movedYRot);
            setXRot(movedXRot);
            movedTo = null;
        }
        tickCount++;
        // Burning hurts once a second.
        if (remainingFireTicks > 0 && remainingFireTicks-- % 20 == 0) hurt(damageSources().onFire(), 1.0F);
        // Landing ends a fall: its distance turns into damage.
        if (onGround && fallDistance > 0.0) {
            // Always multiplier 1 and the plain fall source, at the tick after landing; the game
            // lets the block landed on decide, as a hay bale passing 0.2 does.
            causeFallDamage(fallDistance, 1.0F, damageSources().fall());
            resetFallDistance();
        }
    }

    // -- position and rotation -------------------------------------------

    public Vec3 position() { return position; }

    public double getX() { return position.x; }

    public double getY() { return position.y; }

    public double getZ() { return position.z; }

    public int getBlockX() { return Mth.floor(position.x); }

    public int getBlockY() { return Mth.floor(position.y); }

    public int getBlockZ() { return Mth.floor(position.z); }

    public BlockPos blockPosition() { return BlockPos.containing(position); }

    // The block under the feet.
    public BlockPos getOnPos() { return BlockPos.containing(position.x, position.y - 1.0E-5, position.z); }

    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); }

    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }

    /**
     * No interpolation here: the next tick() takes the whole position at once, where the game
     * eases toward it over several ticks.
     */
    public void moveOrInterpolateTo(Vec3 pos, float yRot, float xRot) {
        movedTo = pos;
        movedYRot = yRot;
        movedXRot = xRot;
    }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, position.x), Mth.lerp(partialTick, yo, position.y), Mth.lerp(partialTick, zo, position.z));
    }

    public void setOldPosAndRot() {
        xo = xOld = position.x;
        yo = yOld = position.y;
        zo = zOld = position.z;
        yRotO = yRot;
        xRotO = xRot;
    }

    public float getYRot() { return yRot; }

    /**
     * Non-finite angles are stored as given here, while the game refuses them.
     */
    public void setYRot(float yRot) { this.yRot = yRot; }

    public float getXRot() { return xRot; }

    public void setXRot(float xRot) { this.xRot = xRot; }

    public void setYHeadRot(float yHeadRot) {}

    public float getViewYRot(float partialTick) { return partialTick == 1.0F ? yRot : Mth.lerp(partialTick, yRotO, yRot); }

    public float getViewXRot(float partialTick) { return partialTick == 1.0F ? xRot : Mth.lerp(partialTick, xRotO, xRot); }

    public Vec3 getViewVector(float partialTick) { return calculateViewVector(getViewXRot(partialTick), getViewYRot(partialTick)); }

    // The unit vector the rotations look along, in degrees (pitch down positive, yaw 0 = south).
    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        double pitch = xRot * (Math.PI / 180.0);
        double yaw = -yRot * (Math.PI / 180.0);
        double cosPitch = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cosPitch, -Math.sin(pitch), Math.cos(yaw) * cosPitch);
    }

    public Vec3 getLookAngle() { return getViewVector(1.0F); }

    public float getEyeHeight() { return eyeHeight; }

    public double getEyeY() { return position.y + eyeHeight; }

    public Vec3 getEyePosition() { return new Vec3(position.x, getEyeY(), position.z); }

    public Vec3 getEyePosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, position.x), Mth.lerp(partialTick, yo, position.y) + eyeHeight, Mth.lerp(partialTick, zo, position.z));
    }

    public float distanceTo(Entity other) { return (float) position.distanceTo(other.position); }

    public double distanceToSqr(Entity other) { return position.distanceToSqr(other.position); }

    public double distanceToSqr(Vec3 pos) { return position.distanceToSqr(pos); }

    // What the view ray from the eyes meets within the distance: blocks, and fluids if asked.
    public HitResult pick(double distance, float partialTick, boolean fluids) {
        Vec3 from = getEyePosition(partialTick);
        Vec3 to = from.add(getViewVector(partialTick).scale(distance));
        return level.clip(new ClipContext(from, to, ClipContext.Block.OUTLINE, fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    // -- movement ----------------------------------------------------------

    public Vec3 getDeltaMovement() { return deltaMovement; }

    public void setDeltaMovement(Vec3 motion) { deltaMovement = motion; }

    public void setDeltaMovement(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }

    public void push(double x, double y, double z) { deltaMovement = deltaMovement.add(x, y, z); }

    public boolean isPushable() { return false; }

    // Pushed away from an entity it touches.
    public void push(Entity other) {
        // Only this entity moves, by a flat 0.05 per call; the game also pushes the other one and
        // checks isPushable and riding first.
        double dx = getX() - other.getX(), dz = getZ() - other.getZ(), d = Math.sqrt(dx * dx + dz * dz);
        if (d > 1.0E-4) push(dx / d * 0.05, 0.0, dz / d * 0.05);
    }

    // Speeds the motion up along the input (x left, z forward), turned to where the entity faces.
    public void moveRelative(float speed, Vec3 input) {
        if (input.lengthSqr() < 1.0E-7) return;
        Vec3 in = (input.lengthSqr() > 1.0 ? input.normalize() : input).scale(speed);
        double sin = Math.sin(yRot * (Math.PI / 180.0)), cos = Math.cos(yRot * (Math.PI / 180.0));
        push(in.x * cos - in.z * sin, in.y, in.z * cos + in.x * sin);
    }

    public boolean onGround() { return onGround; }

    public void setOnGround(boolean onGround) { this.onGround = onGround; }

    public void resetFallDistance() { fallDistance = 0.0; }

    // Only living entities take fall damage.
    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) { return false; }

    public float maxUpStep() { return 0.0F; }

    // -- pose and size -----------------------------------------------------

    public Pose getPose() { return pose; }

    public void setPose(Pose pose) {
        if (this.pose != pose) {
            this.pose = pose;
            refreshDimensions();
        }
    }

    public boolean isCrouching() { return pose == Pose.CROUCHING; }

    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }

    public void refreshDimensions() {
        dimensions = getDimensions(pose);
        eyeHeight = dimensions.eyeHeight();
    }

    public float getBbWidth() { return dimensions.width(); }

    public float getBbHeight() { return dimensions.height(); }

    public AABB getBoundingBox() { return dimensions.makeBoundingBox(position); }

    // -- the world around ------------------------------------------------------

    public boolean isInWater() {
        // Worked out again on each call, while the game reads a flag it refreshes once per tick,
        // so moves made within a tick show at once here.
        AABB box = getBoundingBox().deflate(0.001);
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            FluidState fluid = level.getFluidState(pos);
            if (fluid.is(FluidTags.WATER) && pos.getY() + fluid.getHeight(level, pos) >= box.minY) return true;
        }
        return false;
    }

    // Whether the eyes are inside a block that suffocates.
    public boolean isInWall() {
        if (noPhysics) return false;
        Vec3 eye = getEyePosition();
        double half = getBbWidth() * 0.4;
        AABB box = new AABB(eye.x - half, eye.y - 1.0E-6, eye.z - half, eye.x + half, eye.y + 1.0E-6, eye.z + half);
        return !level.noCollision(this, box);
    }

    // Whether the eyes are in water.
    public boolean isUnderWater() {
        // Also worked out on each call, while the game reads a flag it keeps per tick.
        BlockPos eye = BlockPos.containing(getEyePosition());
        FluidState fluid = level.getFluidState(eye);
        return fluid.is(FluidTags.WATER) && getEyeY() < eye.getY() + fluid.getHeight(level, eye);
    }

    public boolean isSuppressingBounce() { return isShiftKeyDown(); }

    public boolean fireImmune() { return type.fireImmune(); }

    public int getAirSupply() { return airSupply; }

    public void setAirSupply(int airSupply) { this.airSupply = airSupply; }

    public int getMaxAirSupply() { return 300; }

    public void setRemainingFireTicks(int ticks) { remainingFireTicks = ticks; }

    // -- damage ------------------------------------------------------------

    // Damage outside the server is refused, as the game does.
    public boolean hurt(DamageSource source, float amount) {
        return level instanceof ServerLevel server && hurtServer(server, source, amount);
    }

    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return !invulnerable; }

    public void handleEntityEvent(byte id) {}

    // -- riding ------------------------------------------------------------

    @Nullable public Entity getVehicle() { return vehicle; }

    public boolean isPassenger() { return vehicle != null; }

    public List<Entity> getPassengers() { return List.copyOf(passengers); }

    @Nullable public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }

    /**
     * force and sendEvent are ignored; the only refusals are riding itself or its current vehicle,
     * while the game also asks both sides whether the ride is allowed.
     */
    public boolean startRiding(Entity vehicle, boolean force, boolean sendEvent) {
        if (vehicle == this.vehicle || vehicle == this) return false;
        stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        vehicle.positionRider(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    // Sets the rider on top of this entity.
    public void positionRider(Entity passenger) {
        if (passengers.contains(passenger)) passenger.setPos(position.x, position.y + dimensions.height(), position.z);
    }

    // -- flags -------------------------------------------------------------

    public boolean isSpectator() { return false; }

    public boolean isInvisible() { return invisible; }

    public void setInvisible(boolean invisible) { this.invisible = invisible; }

    /**
     * No team check here, while the game lets teammates who may see invisible friends see it.
     */
    public boolean isInvisibleTo(net.minecraft.world.entity.player.Player player) { return !player.isSpectator() && isInvisible(); }

    public void setGlowingTag(boolean glowing) { this.glowing = glowing; }

    public void setSharedFlagOnFire(boolean onFire) { this.onFire = onFire; }

    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }

    public boolean isShiftKeyDown() { return shiftKeyDown; }

    public void setShiftKeyDown(boolean shiftKeyDown) { this.shiftKeyDown = shiftKeyDown; }

    public boolean isSwimming() { return swimming; }

    public void setSwimming(boolean swimming) { this.swimming = swimming; }

    public boolean isSilent() { return silent; }

    public void setSilent(boolean silent) { this.silent = silent; }

    public boolean isNoGravity() { return noGravity; }

    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }

    public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }

    public boolean isInvulnerable() { return invulnerable; }

    public void setPermanentlyInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + type + " #" + id + " " + position + "]";
    }
}
