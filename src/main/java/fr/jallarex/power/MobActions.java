package fr.jallarex.power;

import com.mojang.logging.LogUtils;

import fr.jallarex.ability.Abilities;
import fr.jallarex.ability.Ability;
import fr.jallarex.network.MobActionPayload;
import fr.jallarex.network.MobForm;
import fr.jallarex.network.PowerState;
import fr.jallarex.server.ServerPowerStates;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * The mob form's special power on the server.
 *
 * <p>The client says what it wants and where it was looking, and the
 * server checks the request and does the thing, or refuses it. Powers
 * that keep working over several ticks run as tasks, ticked by
 * {@link #onServerTick}.
 */
public final class MobActions {
    private static final Logger LOG = LogUtils.getLogger();

    /** How long a ram lasts, in ticks. */
    public static final int RAM_TICKS = 14;

    @FunctionalInterface
    interface Task {
        /** Runs, and returns whether it is finished. */
        boolean tick(ServerPlayer player, ServerLevel level, int ticks);
    }

    /**
     * The age starts at 0 and goes up by one each time the task is ticked.
     */
    private static final class Running {
        /** The serial of the form the task was started for. */
        final int serial;
        final Task task;
        int age;

        Running(int serial, Task task) {
            this.serial = serial;
            this.task = task;
        }
    }

    /** When each player last used each power, in game time. */
    private static final Map<UUID, Map<MobAction, Long>> LAST_USE = new ConcurrentHashMap<>();

    /**
     * A player's list is removed once it is empty, and again at logout.
     */
    private static final Map<UUID, List<Running>> TASKS = new ConcurrentHashMap<>();

    /** Cooldowns longer than this are skipped in creative mode. */
    private static final int CREATIVE_SKIP = 1200;

    private MobActions() {
    }

    /**
     * The power this player's form may use now, or null if there is none
     * or it is not allowed.
     */
    public static @Nullable MobAction allowed(Player player) {
        PowerState state = PowerHitbox.stateOf(player);
        // Powers only exist while swarm is on and a mob form is set, and never for spectators.
        if (state == null || !state.swarm() || state.mob() == null || player.isSpectator()) {
            return null;
        }
        // Both the mob ability and its special must be allowed.
        if (!Abilities.allows(player, Ability.MOB) || !Abilities.allows(player, Ability.MOB_SPECIAL)) {
            return null;
        }
        return MobAction.of(state.mob(), player.level());
    }

    /** Handles a client's request to use its form's power. */
    public static void onAction(ServerPlayer player, MobActionPayload payload) {
        MobAction action = MobAction.byId(payload.action());
        PowerState state = ServerPowerStates.get(player);
        // A request is refused unless it names the power the player's form has right now.
        if (action == null || state == null || state.mob() == null || allowed(player) != action) {
            return;
        }

        ServerLevel level = player.level();
        long now = level.getGameTime();
        // The per-player map is created before the cooldown check, so even a refused request
        // leaves one behind.
        Map<MobAction, Long> lastUse = LAST_USE.computeIfAbsent(player.getUUID(), id -> new EnumMap<>(MobAction.class));
        Long previous = lastUse.get(action);
        // Creative players skip the longest cooldowns.
        boolean bypass = player.isCreative() && action.cooldown > CREATIVE_SKIP;
        // Used at tick 1000 with cooldown 40, the power is refused through tick 1039 and allowed
        // again at 1040. The creative bypass is strictly greater than 1200, so LAY_EGG and DIG are
        // skipped but INVISIBILITY is not.
        if (previous != null && now - previous < action.cooldown && !bypass) {
            return;
        }

        // The target is checked against where the player stands now.
        Entity mark = null;
        if (action.aim == MobAction.Aim.ENTITY) {
            mark = level.getEntity(payload.entityId());
            if (!(mark instanceof LivingEntity) || mark == player || !mark.isAlive()) {
                return;
            }
            // The slack lets BULLET reach 34 blocks and BEAM 18.
            if (mark.distanceTo(player) > action.range + 2.0) { // with some slack
                return;
            }
        }
        // A spot or block must be within reach.
        if (action.aim == MobAction.Aim.SPOT || action.aim == MobAction.Aim.BLOCK) {
            // The target comes from the client and is measured from the eyes. GRAZE allows 6.0
            // blocks and TELEPORT 33.5.
            if (payload.target().distanceTo(player.getEyePosition()) > action.range + 1.5) {
                return;
            }
        }

        boolean done;
        try {
            // The mark is null for every aim except ENTITY. Any constant not listed here goes to
            // MobKnacks.
            done = switch (action) {
                case TELEPORT -> MobPowers.teleport(player, payload.target());
                case FIREBALLS, GHAST_FIREBALL, WITHER_SKULL, ARROW, BOLT,
                     TRIDENT, SPIT, SNOWBALL, POTION, WIND_CHARGE, BULLET -> MobShots.fire(action, player, level, state.mob(), mark);
                case EXPLODE, SONIC_BOOM, FANGS, BEAM, ROAR, RAM ->
                        MobStrikes.strike(action, player, level, state.mob(), mark);
                default -> MobKnacks.use(action, player, level, state, payload.target());
            };
        } catch (RuntimeException e) {
            // A failing power is logged rather than thrown.
            LOG.warn("Skin Deep: the mob power {} failed for {}", action, player.getName().getString(), e);
            // A power that threw starts no cooldown.
            return;
        }
        // The cooldown only starts when the power went off.
        if (done) {
            // A power that returned false can be tried again on the very next request.
            lastUse.put(action, now);
        }
    }

    static void start(ServerPlayer player, MobForm form, Task task) {
        // A task is tied to the form's serial and ends once the form changes.
        TASKS.computeIfAbsent(player.getUUID(), id -> new ArrayList<>())
                .add(new Running(form.serial(), task));
    }

    /**
     * Ticks the player's running tasks, and the pufferfish sting while
     * puffed up.
     */
    public static void onServerTick(ServerPlayer player) {
        PowerState state = ServerPowerStates.get(player);
        MobForm form = state != null && state.swarm() ? state.mob() : null;

        var tasks = TASKS.get(player.getUUID());
        if (tasks != null) {
            ServerLevel level = player.level();
            var iter = tasks.iterator();
            while (iter.hasNext()) {
                Running running = iter.next();
                // A task ends when its form is gone, the player dies, or
                // it reports that it is finished.
                boolean current = form != null && form.serial() == running.serial;
                // Short-circuiting means a task whose form is gone, or whose player is dead, is
                // removed without being ticked. It gets its age before the increment, so its first
                // tick sees 0.
                if (!current || !player.isAlive() || running.task.tick(player, level, running.age++)) {
                    iter.remove();
                }
            }
            if (tasks.isEmpty()) {
                TASKS.remove(player.getUUID());
            }
        }

        // A puffed-up pufferfish stings.
        if (form != null && state.mobPose() && allowed(player) == MobAction.PUFF_UP) {
            MobKnacks.pufferSting(player);
        }
    }

    /** When the player last used this power, or null if never. */
    public static @Nullable Long usedAt(Player player, MobAction action) {
        Map<MobAction, Long> clock = LAST_USE.get(player.getUUID());
        return clock != null ? clock.get(action) : null;
    }

    public static void onLoggedOut(ServerPlayer player) {
        TASKS.remove(player.getUUID());
        // Clearing these means every cooldown starts fresh when the player logs back in.
        LAST_USE.remove(player.getUUID());
    }

    /** Reduces the damage a server-side player takes while rolled up. */
    public static float guardDamage(Object entity, float damage) {
        // Client-side players, and anything that is not a player, take their damage unchanged.
        if (!(entity instanceof Player player) || player.level().isClientSide()) {
            return damage;
        }
        PowerState state = PowerHitbox.stateOf(player);
        if (state != null && state.mobPose() && allowed(player) == MobAction.ROLL_UP) {
            // One point off, then halved, and never below zero.
            return Math.max(0.0F, (damage - 1.0F) / 2.0F);
        }
        return damage;
    }

    /** Where a shot leaves from, just in front of the eyes. */
    static Vec3 muzzle(Player player) {
        // A player 0.6 wide shoots from 0.7 blocks ahead of the eyes, clear of their own hitbox.
        return player.getEyePosition().add(player.getLookAngle().scale(player.getBbWidth() * 0.5 + 0.4));
    }

    /** Plays a sound at a position. */
    static void sound(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        // With no player given, everyone nearby hears the sound, the player included.
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, pitch);
    }

    /** Plays a sound at the player, with a slightly random pitch. */
    static void sound(ServerLevel level, Player player, SoundEvent sound) {
        // The difference of two floats in [0, 1), scaled by 0.2, keeps the pitch between 0.8 and
        // 1.2, most often near 1.0.
        sound(level, player.position(), sound, 1.0F, 1.0F + (player.getRandom().nextFloat() - player.getRandom().nextFloat()) * 0.2F);
    }

    /** Pushes an entity and marks its motion for syncing. */
    static void shove(Entity entity, double vx, double vy, double vz) {
        entity.push(vx, vy, vz);
        // The flag makes the server send the changed motion out to clients.
        entity.needsSync = true;
    }
}
