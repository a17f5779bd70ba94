package fr.jallarex.client.power;

import fr.jallarex.ability.Abilities;
import fr.jallarex.ability.Ability;
import fr.jallarex.ability.AbilitySet;
import fr.jallarex.client.Hud;
import fr.jallarex.client.KeyBindings;
import fr.jallarex.client.ability.ClientAbilities;
import fr.jallarex.client.disguise.BlockSkin;
import fr.jallarex.client.disguise.FluidSkin;
import fr.jallarex.client.form.CarriedBlocks;
import fr.jallarex.client.swarm.BlockSwarm;
import fr.jallarex.network.CarriedBlock;
import fr.jallarex.network.JallaRexNetwork;
import fr.jallarex.power.BlockLift;
import fr.jallarex.power.WaterLift;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/// Lifts a block or some water the player aims at, carries it, and sets it
/// down elsewhere -- or back where it came from.
public final class BlockCarrier {
    
    /**
     * Flow: press goes IDLE to AIMING, use goes to LIFTING, a changed origin goes to CARRYING, a
     * set-down or put-back goes to SETTING, and reset returns to IDLE. A second press while aiming
     * returns straight to IDLE.
     */
    private enum Stage { IDLE, AIMING, LIFTING, CARRYING, SETTING }
    
    private Stage stage = Stage.IDLE;
    private @Nullable CarriedBlock carry;
    /**
     * Raised on every lift. Landing reports are matched by player id and this serial, so a report
     * for an earlier carry is not taken for the current one.
     */
    private int serial;
    /**
     * Shared by LIFTING and SETTING, and restarted on each entry into either stage.
     */
    private int waitTicks;
    private int carryTicks;
    private @Nullable Preview preview;
    private @Nullable BlockState previewState;
    /**
     * Survives across carries. Only the wheel changes it, within 1 to 16.
     */
    private int waterAmount = WaterLift.DEFAULT_CELLS;
    
    /// Ticks a carry must last before a use press sets it down, so the
    /// press that lifted it does not drop it again right away.
    private static final int USE_REPEAT_GUARD = 8;

    /// Ticks a pour is given before the carry ends.
    private static final int POUR_TICKS = 6;

    /// The carried block or water, if any.
    @Nullable CarriedBlock active() { return carry; }

    /// Whether a carry is under way, from aiming to setting down.
    boolean busy() { return stage != Stage.IDLE; }

    /// What lifting the aimed target would take, while aiming; null when
    /// nothing usable is aimed. {@code cells} is the water footprint, empty
    /// for a block. The preview is kept until the target changes.
    @Nullable Preview preview(LocalPlayer player) {
        if (stage != Stage.AIMING) return null;
        ClientLevel level = (ClientLevel)player.level();
        BlockPos water = aimedWater(player);
        if (water != null) {
            List<BlockPos> cells = WaterLift.select(level, water, waterAmount);
            // A water preview is rebuilt only when the selected cells change.
            if ((preview == null) || !preview.cells().equals(cells)) {
                preview = new Preview(water, FluidSkin.ofWater(level, water, cells, 2400), player.mayBuild() && level.mayInteract(player, water) && Abilities.allows(player, Ability.CARRY_WATER), cells);
                previewState = null; // a block target aimed again projects afresh
            }
            return preview;
        }
        BlockHitResult hit = aimed(player);
        if (hit == null) return null;
        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        // A non-empty cells list means the last preview was water, so aiming back at a block
        // always rebuilds it.
        if ((preview == null) || !preview.pos().equals(pos) || !preview.cells().isEmpty() || (state != previewState)) { // the state it was projected from, not Block identity -- a growing crop changes under the aim without changing block
            preview = new Preview(pos, BlockSkin.whole(state, pos, level), allowed(player, pos, state), List.of());
            previewState = state;
        }
        return preview;
    }

    /// Ends aiming, or puts the carry back, once the abilities it needs are
    /// no longer usable.
    void dropIfLost(LocalPlayer player, AbilitySet abilities) {
        // Aiming ends once neither carry ability is usable. Beyond that, only a carry in LIFTING
        // or CARRYING is put back; one already SETTING is left to finish.
        if ((stage == Stage.AIMING) && !abilities.usable(Ability.CARRY_BLOCK) && !abilities.usable(Ability.CARRY_WATER)) stage = Stage.IDLE;
        else if ((carry == null) || ((stage != Stage.LIFTING) && (stage != Stage.CARRYING))) return;
        else if (!abilities.usable(Abilities.carryAbility(carry))) putBack(player);
    }

    /// The carry key: starts aiming, cancels it, or sets the carry down.
    void press(LocalPlayer player, boolean ready) {
        switch (stage) {
            case IDLE -> {
                // A missing swarm is reported before a server without the mod.
                if (!ready) Hud.actionBar(player, Component.translatable("jallarex.msg.carry_needs_swarm"));
                else if (!JallaRexNetwork.serverHasMod()) Hud.actionBar(player, Component.translatable("jallarex.msg.carry_no_server"));
                else {
                    stage = Stage.AIMING;
                    Hud.actionBar(player, Component.translatable("jallarex.msg.carry_aim", KeyBindings.CARRY.getTranslatedKeyMessage()));
                }
            }
            case AIMING -> stage = Stage.IDLE;
            case CARRYING -> setDown(player);
            // The carry key does nothing while lifting or setting down.
            default -> {}
        }
    }

    /// The use key: lifts the aimed target while aiming, or sets the carry
    /// down. True when the press belongs to the carry and must not swing.
    boolean use(LocalPlayer player) {
        return switch (stage) {
            case IDLE -> false;
            case AIMING -> {
                lift(player);
                yield true;
            }
            case CARRYING -> {
                // A press right after the lift does not set the carry down.
                if (carryTicks >= USE_REPEAT_GUARD) setDown(player);
                yield true;
            }
            // The press is still claimed, so it does not swing while the carry is in motion.
            case LIFTING, SETTING -> true;
        };
    }

    /// The attack key: puts the carry back, or stops aiming. True when
    /// the press belongs to the carry and must not attack.
    boolean cancel(LocalPlayer player) {
        return switch (stage) {
            case AIMING -> {
                reset();
                yield true;
            }
            case CARRYING -> {
                putBack(player);
                yield true;
            }
            // Nothing to cancel while idle; lifting and setting down run to their end.
            default -> false;
        };
    }

    /// The block under the crosshair within 32 blocks, if any.
    private static @Nullable BlockHitResult aimed(LocalPlayer player) {
        HitResult hit = player.pick(BlockLift.REACH, 1.0F, false);
        // Fluids are not hit here; water sources are found separately by aimedWater.
        return (hit instanceof BlockHitResult block) && (hit.getType() == HitResult.Type.BLOCK) ? block : null;
    }

    /// The water source under the crosshair within 32 blocks, if any.
    private static @Nullable BlockPos aimedWater(LocalPlayer player) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getViewVector(1.0F).scale(BlockLift.REACH));
        BlockHitResult hit = player.level().clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.SOURCE_ONLY, player));
        if (hit.getType() != HitResult.Type.BLOCK) return null;
        BlockPos pos = hit.getBlockPos();
        return WaterLift.isSource(player.level(), pos) ? pos : null;
    }

    private static boolean allowed(LocalPlayer player, BlockPos pos, BlockState state) {
        return player.mayBuild() && player.level().mayInteract(player, pos) && BlockLift.liftable(player.level(), pos, state) && Abilities.allows(player, Ability.CARRY_BLOCK);
    }

    /// The wheel, while aiming at water, sets how many sources to lift,
    /// from 1 to 16.
    boolean wheel(LocalPlayer player, int notches) {
        if ((stage != Stage.AIMING) || (notches == 0) || (aimedWater(player) == null)) return false;
        // Clamped to 1 to 16: 15 with +3 notches gives 16, and 2 with -5 gives 1.
        waterAmount = Math.max(1, Math.min(WaterLift.MAX_CELLS, waterAmount + notches));
        Hud.actionBar(player, Component.translatable("jallarex.msg.carry_water_amount", waterAmount, WaterLift.MAX_CELLS));
        return true;
    }

    private void lift(LocalPlayer player) {
        // Water is tried first, so an aimed water source wins over a block behind it.
        BlockPos water = aimedWater(player);
        if (water != null) {
            liftWater(player, water);
            return;
        }
        BlockHitResult hit = aimed(player);
        if (hit == null) {
            Hud.actionBar(player, Component.translatable("jallarex.msg.carry_no_block"));
            return;
        }
        if (!ClientAbilities.check(player, Ability.CARRY_BLOCK)) return;
        BlockPos pos = hit.getBlockPos();
        BlockState state = player.level().getBlockState(pos);
        if (!allowed(player, pos, state)) {
            Hud.actionBar(player, Component.translatable("jallarex.msg.carry_unusable"));
            return;
        }
        // The position is stored immutable, so the carry's origin cannot change with the hit
        // result.
        start(new CarriedBlock(pos.immutable(), state, ++serial, BlockLift.carryDistance(player, pos)));
    }

    private void liftWater(LocalPlayer player, BlockPos water) {
        if (!ClientAbilities.check(player, Ability.CARRY_WATER)) return;
        List<BlockPos> cells = WaterLift.select(player.level(), water, waterAmount);
        if (cells.isEmpty() || !player.mayBuild() || !player.level().mayInteract(player, water)) {
            Hud.actionBar(player, Component.translatable("jallarex.msg.carry_unusable"));
            return;
        }
        start(CarriedBlock.water(player.level().getBlockState(water), ++serial, BlockLift.carryDistance(player, water), cells));
    }

    private void start(CarriedBlock taken) {
        // The carry only begins once the origin actually changes -- see tick().
        carry = taken;
        stage = Stage.LIFTING;
        waitTicks = 0;
        preview = null;
    }

    /// Sets the carry down in front of the player: water needs room to
    /// pour, a block a cell it can be set in.
    private void setDown(LocalPlayer player) {
        // Assumes a carry; it is only reached from CARRYING.
        if (carry.isWater()) {
            Vec3 point = BlockLift.homePoint(player, carry.distance(), BlockSwarm.dropRadius(carry.amount()) + 0.3F, 1.0F);
            BlockPos cell = BlockPos.containing(point);
            // With no room, nothing changes and the carry stays in CARRYING.
            if (WaterLift.pourCells(player.level(), cell, carry.amount()).isEmpty()) {
                Hud.actionBar(player, Component.translatable("jallarex.msg.carry_no_room"));
                return;
            }
            settle(cell);
            return;
        }
        BlockPos cell = BlockLift.homeCell(player, carry.distance(), 1.0F);
        if (!BlockLift.canSet(player.level(), cell, carry.state())) {
            Hud.actionBar(player, Component.translatable("jallarex.msg.carry_no_room"));
            return;
        }
        settle(cell);
    }

    /// Starts setting the carry down at {@code cell}; {@link #tick} ends it
    /// once it has landed.
    private void settle(BlockPos cell) {
        carry = carry.settlingAt(cell);
        stage = Stage.SETTING;
        waitTicks = 0;
    }

    /// Returns the carry to where it was taken from.
    private void putBack(LocalPlayer player) {
        // Unlike setDown, there is no room check; the origin is taken as the target.
        settle(carry.origin());
        Hud.actionBar(player, Component.translatable("jallarex.msg.carry_back"));
    }

    /// Advances the carry. {@code ready} is whether aiming may go on;
    /// without {@code keep} a held carry is put back, and a dead player
    /// drops everything.
    void tick(LocalPlayer player, boolean ready, boolean keep) {
        // Ends aiming even when there is no carry, which is why this comes before the null check.
        if ((stage == Stage.AIMING) && !ready) stage = Stage.IDLE;
        if (carry == null) return;
        // Death clears the carry without putting it back.
        if (!player.isAlive()) {
            reset();
            return;
        }
        // putBack switches the stage to SETTING, so the switch below starts setting down in the
        // same tick.
        if (!keep && (stage == Stage.CARRYING)) putBack(player);
        switch (stage) {
            case LIFTING -> {
                // The carry starts once the origin no longer holds the lifted
                // state; after 40 ticks without that it counts as refused.
                if (player.level().getBlockState(carry.origin()).equals(carry.state())) {
                    if (++waitTicks > 40) {
                        Hud.actionBar(player, Component.translatable("jallarex.msg.carry_refused"));
                        reset();
                    }
                }
                else {
                    stage = Stage.CARRYING;
                    // The use-key guard counts from here, not from the lift press.
                    carryTicks = 0;
                    Hud.actionBar(player, carry.isWater() ? Component.translatable("jallarex.msg.carry_water_on", carry.amount(), KeyBindings.CARRY.getTranslatedKeyMessage()) : Component.translatable("jallarex.msg.carry_on", carry.state().getBlock().getName(), KeyBindings.CARRY.getTranslatedKeyMessage()));
                }
            }
            case CARRYING -> carryTicks++;
            case SETTING -> {
                // Waits for the landing to be reported, then for the pour
                // to finish or the block to appear at its target.
                if (!carry.landed()) {
                    if (CarriedBlocks.settled(player.getId(), carry.serial())) {
                        carry = carry.asLanded();
                        // Restarted so the second wait counts from the landing.
                        waitTicks = 0;
                    }
                }
                else if ((carry.isWater() ? (++waitTicks > POUR_TICKS) : (!player.level().getBlockState(carry.target()).isAir() || (++waitTicks > 40)))) reset();
            }
            default -> {
            }
        }
    }

    /**
     * Serial and waterAmount are kept, so later carries get fresh serials and the same amount.
     */
    void reset() {
        stage = Stage.IDLE;
        carry = null;
        preview = null;
        previewState = null;
    }

    /// The aimed target, its skin, whether it may be lifted, and for water
    /// the cells the lift would take, empty for a block target.
    public record Preview(BlockPos pos, BlockSkin skin, boolean allowed, List<BlockPos> cells) {}
}
