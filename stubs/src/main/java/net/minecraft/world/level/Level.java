// Stand-in for the host class net.minecraft.world.level.Level: not rebuilt; only what the mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

// Plain state: block states by position (air where absent), the entities, the game time.
public abstract class Level implements net.minecraft.client.renderer.block.BlockAndTintGetter, CollisionGetter {
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Identifier.withDefaultNamespace("dimension"), Identifier.withDefaultNamespace("overworld"));
    /**
     * Fixed for every dimension, unlike Minecraft, where the height range comes from the dimension
     * type.
     */
    public static final int MIN_Y = -64;
    public static final int MAX_Y = 319;

    public final RandomSource random = RandomSource.create();
    protected final Map<BlockPos, BlockState> blocks = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    // What was played, shown and blown up, in order.
    public final List<SoundEvent> sounds = new ArrayList<>();
    public final List<ParticleOptions> particles = new ArrayList<>();
    public final List<Vec3> explosions = new ArrayList<>();
    private final EnvironmentAttributeSystem environmentAttributes = new EnvironmentAttributeSystem();
    private final DamageSources damageSources = new DamageSources();
    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public boolean isClientSide() { return clientSide; }
    public EnvironmentAttributeSystem environmentAttributes() { return environmentAttributes; }
    public DamageSources damageSources() { return damageSources; }
    public long getGameTime() { return gameTime; }
    public void setGameTime(long gameTime) { this.gameTime = gameTime; }

    @Override
    public BlockState getBlockState(BlockPos pos) { return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState()); }

    /**
     * The flags are ignored: no neighbour updates, block callbacks or client sync happen, unlike
     * Minecraft.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (!isInWorldBounds(pos) || getBlockState(pos) == state) return false;
        if (state.isAir()) blocks.remove(pos);
        else blocks.put(pos.immutable(), state);
        return true;
    }

    // The block gives way to the fluid it held (air if none).
    public boolean destroyBlock(BlockPos pos, boolean drop) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (drop) Block.dropResources(state, this, pos);
        return setBlock(pos, state.getFluidState().createLegacyBlock(), Block.UPDATE_ALL);
    }

    public boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }

    public boolean isInWorldBounds(BlockPos pos) {
        return pos.getY() >= MIN_Y && pos.getY() <= MAX_Y && Math.abs(pos.getX()) < 30_000_000 && Math.abs(pos.getZ()) < 30_000_000;
    }

    // The whole stand-in world is loaded.
    public boolean isLoaded(BlockPos pos) { return isInWorldBounds(pos); }
    public boolean hasChunkAt(BlockPos pos) { return isInWorldBounds(pos); }

    // One above the highest block the heightmap counts in that column.
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = MAX_Y; y >= MIN_Y; y--) {
            if (type.isOpaque().test(getBlockState(new BlockPos(x, y, z)))) return y + 1;
        }
        return MIN_Y;
    }

    // Sky light is full under open sky, none under a solid block; no stand-in block gives light.
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.BLOCK) return 0;
        for (int y = pos.getY() + 1; y <= MAX_Y; y++) {
            if (getBlockState(new BlockPos(pos.getX(), y, pos.getZ())).isSolid()) return 0;
        }
        return 15;
    }

    // No spawn protection in the stand-in.
    public boolean mayInteract(Entity entity, BlockPos pos) { return true; }

    // Whether no entity stands in the state's collision shape at pos.
    public boolean isUnobstructed(BlockState state, BlockPos pos, CollisionContext context) {
        VoxelShape shape = state.getCollisionShape(this, pos).move(pos.getX(), pos.getY(), pos.getZ());
        for (AABB part : shape.toAabbs()) {
            // Any entity counts, even a dropped item, unlike Minecraft, which only counts entities
            // that block building; the collision context is ignored too.
            if (!getEntities(null, part, e -> true).isEmpty()) return false;
        }
        return true;
    }

    public boolean addFreshEntity(Entity entity) {
        if (entities.contains(entity)) return false;
        return entities.add(entity);
    }

    public Entity getEntity(int id) {
        for (Entity e : entities) {
            if (e.getId() == id && !e.isRemoved()) return e;
        }
        return null;
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        return getEntitiesOfClass(Entity.class, box, e -> e != except && filter.test(e));
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : List.copyOf(entities)) {
            if (type.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }

    public void playSound(Entity source, double x, double y, double z, SoundEvent sound, SoundSource category, float volume, float pitch) {
        sounds.add(sound);
    }

    public void playSound(Entity source, BlockPos pos, SoundEvent sound, SoundSource category, float volume, float pitch) {
        sounds.add(sound);
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource category, float volume, float pitch, boolean distanceDelay) {
        sounds.add(sound);
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        particles.add(particle);
    }

    // Level events (break particles and the like) show nothing in the stand-in.
    public void levelEvent(int type, BlockPos pos, int data) {}

    /**
     * Only the centre is recorded: nothing is damaged, pushed or broken, unlike Minecraft, where
     * the explosion takes effect.
     */
    public void explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        explosions.add(new Vec3(x, y, z));
    }

    public static enum ExplosionInteraction { NONE, BLOCK, MOB, TNT }
}
