package fr.jallarex.client.dev;

import fr.jallarex.client.KeyBindings;
import fr.jallarex.client.form.Forms;
import fr.jallarex.client.form.PlayerForm;
import fr.jallarex.client.power.LocalPower;
import fr.jallarex.client.swarm.BodyFrame;
import fr.jallarex.client.swarm.Swarm;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** The reactions of the swarm to what hits it, checked shot by shot: the arrows that pass through it, the blades that cut it, and the explosions that blow out pieces of it. */
final class HitSteps {

    private HitSteps() {
    }

    /** Where the arena has been placed; every hit is played around it. */
    private static BlockPos spot = BlockPos.ZERO;

    /** What the last hit did to the swarm, gathered by {@link #track} each tick while watching. */
    private static boolean watching;
    private static float widest;
    private static float clearance;
    private static int ticksInReach;
    private static float healthBefore;
    private static float sliceBlocked;
    private static float blowFromX;
    private static float blowFromZ;
    private static float dented;
    private static final float MIN_CLEARANCE = 0.10F;

    /** The lowest health reached during the last blast. */
    private static float lowestHealth;

    /** Where the swarm held its place while the power lasted. */
    @Nullable
    private static Vec3 heldAt;
    private static double heldDrift;

    private static final float WEAKENED_HEALTH = 5.0F;

    /** The least the struck side must be pushed off its place by a bare-handed blow. */
    private static final float MIN_DENTED = 0.01F;

    private static final String TNT_FUSE = "fuse";

    static void track(Minecraft mc) {
        if (!watching) {
            return;
        }
        PlayerForm form = Forms.get(mc.player.getId());
        Swarm swarm = form != null ? form.swarm() : null;
        if (swarm == null) {
            return;
        }
        widest = Math.max(widest, swarm.partingWidest());
        if (form.projectilesInReach() > 0 || form.strokesInProgress() > 0) {
            ticksInReach++;
        }
        float c = swarm.partingClearance();
        if (c < Float.MAX_VALUE) {
            clearance = Math.min(clearance, c);
        }
        float blocked = swarm.partingSliceBlocked();
        if (blocked >= 0.0F) {
            sliceBlocked = Math.max(sliceBlocked, blocked);
        }
        dented = Math.max(dented, sideGap(form, swarm));
    }

    static List<DevAutoTest.Step> steps(Minecraft mc) {
        List<DevAutoTest.Step> steps = new ArrayList<>();

        // The arena: an empty space away from the player, survival mode, full
        // health, a camera behind the player, and the swarm form switched on.
        steps.add(new DevAutoTest.Step("projectiles", 40, () -> {
            DevGame.command(mc, "clear @s");
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            BlockPos at = mc.player.blockPosition();
            // The arena sits 120 blocks east of where the player stood; the blasts later use
            // spaces 20, 40 and 60 blocks south of it.
            spot = new BlockPos(at.getX() + 120, at.getY(), at.getZ());
            // Clears a 17 by 9 by 17 box: x and z run from 8 below to 8 above the spot, y from the
            // spot's level up 8 blocks.
            DevGame.command(mc, String.format("fill %d %d %d %d %d %d minecraft:air",
                    spot.getX() - 8, spot.getY(), spot.getZ() - 8,
                    spot.getX() + 8, spot.getY() + 8, spot.getZ() + 8));
            // The 0.5 puts the player at the middle of the block, looking at yaw 0 and pitch 15.
            DevGame.command(mc, String.format(Locale.ROOT, "tp @s %.1f %d %.1f 0 15",
                    spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5));
            DevGame.command(mc, "gamemode survival");
            // Amplifier 5 heals far more than full health, so every run starts full whatever came
            // before.
            DevGame.command(mc, "effect give @s minecraft:instant_health 1 5");
            PlayerForm form = Forms.get(mc.player.getId());
            // The key toggles, so it is pressed only when the swarm form is not already wanted;
            // pressing it otherwise would switch it off.
            if (form == null || !form.wanted().swarm()) {
                DevAutoTest.press(KeyBindings.TOGGLE_FORM);
            }
        }));

        // A shot from the side, another from above, and a slanting one from
        // farther off: each one must part the voxels on its track, leave a gap
        // wide enough for it to pass, never hurt or get stuck in the body, and
        // keep flying on past the player.
        arrow(mc, steps, "side", "90", -40.0F, 4.0, 1.2, 0.0, -0.5, 0.0, 0.0, 5, 9);
        arrow(mc, steps, "above", "91", 0.0F, 0.0, 5.0, 0.0, 0.0, -0.5, 0.0, 5, 9);
        arrow(mc, steps, "bow", "92", -40.0F, 4.0, 1.7, -5.0, -1.6, -0.3, 2.0, 1, 3);

        // Blows from a husk: a sword and an axe from the east must cut through
        // the swarm, a bare hand from the north and one from the east must only
        // dent it. Every blow must land.
        steps.add(new DevAutoTest.Step("melee", 2, () -> {
            // Husks do not stay in the world on peaceful; the end step sets peaceful back. Full
            // knockback resistance keeps the blow acting on the swarm rather than moving the
            // player.
            DevGame.command(mc, "difficulty easy");
            DevGame.command(mc, "attribute @s minecraft:knockback_resistance base set 1");
        }));
        // A husk 1.3 blocks east faces yaw 90, toward the player; the north husk faces yaw 0, also
        // toward the player.
        melee(mc, steps, "sword", "93", "minecraft:iron_sword", 1.3, 0.0, 90.0F, -40.0F);
        melee(mc, steps, "axe", "94", "minecraft:iron_axe", 1.3, 0.0, 90.0F, -40.0F);
        melee(mc, steps, "fist", "95", null, 0.0, -1.3, 0.0F, 120.0F);
        melee(mc, steps, "fist east", "96", null, 1.3, 0.0, 90.0F, -40.0F);

        // Explosions: TNT right against a weakened swarm, TNT set farther off,
        // and a creeper. The body gives way, is held in place while blown
        // apart, never rests on air, and builds itself up again afterwards
        // without the player dying.
        blast(mc, steps, "near", "97", 1, 1.2, 0.0, true);
        blast(mc, steps, "far", "98", 2, 4.5, 1.5, false);
        blast(mc, steps, "creeper", "99", 3, 1.5, 0.0, false);

        // Undoes everything the arena and the blows changed.
        steps.add(new DevAutoTest.Step("projectiles end", 5, () -> {
            DevGame.command(mc, "kill @e[type=minecraft:husk]");
            DevGame.command(mc, "kill @e[type=minecraft:creeper]");
            DevGame.command(mc, "difficulty peaceful");
            DevGame.command(mc, "attribute @s minecraft:knockback_resistance base set 0");
            DevGame.command(mc, "kill @e[type=minecraft:arrow]");
            DevGame.command(mc, "gamemode creative");
        }));
        return steps;
    }

    /** One pass of an arrow through the swarm along the given track. */
    private static void arrow(Minecraft mc, List<DevAutoTest.Step> steps, String name, String shot, float yaw, double ox, double oy, double oz, double mx, double my, double mz, int before, int frames) {

        steps.add(new DevAutoTest.Step("arrow " + name, before, () -> {
            DevGame.command(mc, "kill @e[type=minecraft:arrow]");
            DevGame.command(mc, String.format(Locale.ROOT, "tp @s %.1f %d %.1f %.0f 15",
                    spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, yaw));
            // Read before the arrow exists, so any damage from it shows as a drop.
            healthBefore = mc.player.getHealth();
            watching = true;
            widest = 0.0F;
            // Starts at the largest float so the first reading always wins; it is logged as -1 if
            // the arrow never parted the voxels.
            clearance = Float.MAX_VALUE;
            ticksInReach = 0;
            // Without gravity the arrow keeps a straight track, so its path is set by the offset
            // and the motion alone.
            DevGame.command(mc, String.format(Locale.ROOT,
                    "summon minecraft:arrow %.2f %.2f %.2f {Motion:[%.2fd,%.2fd,%.2fd],NoGravity:1b}",
                    mc.player.getX() + ox, mc.player.getY() + oy, mc.player.getZ() + oz, mx, my, mz));
        }));

        for (int i = 0; i < frames; i++) {
            // Frame names run "90a-arrow-side", "90b-arrow-side" and so on; letters limit a shot
            // to 26 frames.
            String frame = shot + (char) ('a' + i) + "-arrow-" + name;
            steps.add(new DevAutoTest.Step("arrow " + name + " frame " + i, 1,
                    () -> DevAutoTest.shot(mc, frame)));
        }

        // Time for the arrow to fly on past the player.
        steps.add(new DevAutoTest.Step("arrow " + name + " through", 15, () -> {
        }));
        steps.add(new DevAutoTest.Step("arrow " + name + " checks", 2, () -> {
            watching = false;
            Projectile projectile = arrowNear(mc);
            // How far the arrow lies beyond a point 0.9 blocks above the feet, measured along its
            // flight; NaN when no projectile is found.
            double past = projectile == null
                    ? Double.NaN
                    : projectile.position().subtract(mc.player.position().add(0, 0.9, 0))
                    .dot(new Vec3(mx, my, mz).normalize());
            DevAutoTest.log(String.format(Locale.ROOT,
                    "arrow %s: voxels parted up to %.3f blocks, clearance around its path %.3f blocks, "
                            + "%d ticks in reach, arrow %.2f blocks past the player, health %.1f -> %.1f, "
                            + "arrows in the body %d",
                    name, widest, clearance == Float.MAX_VALUE ? -1.0F : clearance, ticksInReach,
                    past, healthBefore, mc.player.getHealth(), mc.player.getArrowCount()));
            if (widest < MIN_CLEARANCE) {
                DevAutoTest.fail("the voxels did not part for the arrow " + name);
            }
            if (clearance < MIN_CLEARANCE) {
                DevAutoTest.fail("the hole left no room for the arrow " + name);
            }
            if (mc.player.getHealth() < healthBefore) {
                DevAutoTest.fail("the arrow " + name + " hurt the swarm");
            }
            if (mc.player.getArrowCount() > 0) {
                DevAutoTest.fail("the arrow " + name + " stuck in the swarm");
            }
            // Written as a negation so that a NaN distance fails too.
            if (!(past > 0.6)) {
                DevAutoTest.fail("the arrow " + name + " did not fly on through the body");
            }
        }));
    }

    /**
     * One blow from a husk: it spawns at {@code ox, oz} off the arena's
     * centre, turned to {@code huskYaw}, is handed the weapon if there is
     * one, and strikes 2 HP. A blade must cut through the swarm, a bare hand
     * must only dent it.
     */
    private static void melee(Minecraft mc, List<DevAutoTest.Step> steps, String name, String shot, @Nullable String weapon, double ox, double oz, float huskYaw, float yaw) {

        // Leaves time for the husk to appear and be armed before it strikes.
        steps.add(new DevAutoTest.Step("melee " + name, 15, () -> {
            DevGame.command(mc, "kill @e[type=minecraft:husk]");
            DevGame.command(mc, String.format(Locale.ROOT, "tp @s %.1f %d %.1f %.0f 15",
                    spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, yaw));
            DevGame.command(mc, "effect give @s minecraft:instant_health 1 5");
            // Without AI the husk stands where it spawned and never strikes on its own; only the
            // damage command below hurts the player.
            DevGame.command(mc, String.format(Locale.ROOT,
                    "summon minecraft:husk %.2f %d %.2f {NoAI:1b,Silent:1b,Rotation:[%.0ff,0f]}",
                    spot.getX() + 0.5 + ox, spot.getY(), spot.getZ() + 0.5 + oz, huskYaw));
            if (weapon != null) {
                // The husks before were just killed, so the nearest is the one summoned here.
                DevGame.command(mc, "item replace entity @e[type=minecraft:husk,limit=1,sort=nearest]"
                        + " weapon.mainhand with " + weapon);
            }
        }));
        steps.add(new DevAutoTest.Step("melee " + name + " hit", 1, () -> {
            healthBefore = mc.player.getHealth();
            watching = true;
            widest = 0.0F;
            clearance = Float.MAX_VALUE;
            sliceBlocked = -1.0F;
            ticksInReach = 0;
            dented = 0.0F;
            // Horizontal unit vector from the arena's centre toward the husk. Every call here
            // gives a non-zero offset; with both offsets zero the direction would be NaN.
            double flat = Math.sqrt(ox * ox + oz * oz);
            blowFromX = (float) (ox / flat);
            blowFromZ = (float) (oz / flat);
            // The husk is named as the attacker, so the hit comes from it as a mob attack.
            DevGame.command(mc, "damage @s 2 minecraft:mob_attack"
                    + " by @e[type=minecraft:husk,limit=1,sort=nearest]");
        }));

        // Eight frames shot one tick apart while the blow goes through.
        for (int i = 0; i < 8; i++) {
            // Spaces become dashes, for example "96a-melee-fist-east".
            String frame = shot + (char) ('a' + i) + "-melee-" + name.replace(' ', '-');
            steps.add(new DevAutoTest.Step("melee " + name + " frame " + i, 1,
                    () -> DevAutoTest.shot(mc, frame)));
        }
        steps.add(new DevAutoTest.Step("melee " + name + " checks", 5, () -> {
            watching = false;
            DevAutoTest.log(String.format(Locale.ROOT,
                    "melee %s: voxels parted up to %.3f blocks, at most %.0f%% of the voxels level"
                            + " with the edge left in its slit, %d ticks with a stroke, the struck side"
                            + " %.3f blocks more off its place than the other, health %.1f -> %.1f",
                    name, widest, sliceBlocked * 100.0F, ticksInReach, dented, healthBefore,
                    mc.player.getHealth()));
            // The blow counts as landed only if health dropped.
            if (mc.player.getHealth() >= healthBefore) {
                DevAutoTest.fail("the husk's blow did not land (" + name + ")");
            }
            if (weapon != null) {
                if (ticksInReach == 0) {
                    DevAutoTest.fail("no stroke went through the swarm (" + name + ")");
                }
                if (widest < 0.08F) {
                    DevAutoTest.fail("the voxels did not part along the stroke (" + name + ")");
                }
                // A cut leaves at most a small share of the voxels level with
                // the edge in its slit.
                if (sliceBlocked < 0.0F || sliceBlocked > MAX_IN_SLIT) {
                    DevAutoTest.fail("the stroke left no gap in the swarm (" + name + ")");
                }
            } else {
                // A bare hand must never count as a stroke, even for one tick.
                if (ticksInReach > 0) {
                    DevAutoTest.fail("a bare-handed blow cut the swarm like a blade (" + name + ")");
                }
                if (dented < MIN_DENTED) {
                    DevAutoTest.fail("the bare-handed blow did not dent the swarm (" + name + ")");
                }
            }
        }));
    }

    private static final float MAX_IN_SLIT = 0.30F;

    /**
     * How much farther off their rest places the voxels on the side the blow
     * came from ({@code blowFromX, blowFromZ}) are than those on the far
     * side, sorted by their places in the body frame.
     */
    private static float sideGap(PlayerForm form, Swarm swarm) {
        BodyFrame body = form.body();
        // Only indices present in both the swarm and the body frame are read.
        int n = Math.min(swarm.size, body.count);
        int near = 0;
        int far = 0;
        float nearSum = 0.0F;
        float farSum = 0.0F;
        for (int k = 0; k < n; k++) {
            float dx = swarm.px[k] - swarm.tx[k];
            float dy = swarm.py[k] - swarm.ty[k];
            float dz = swarm.pz[k] - swarm.tz[k];
            float off = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Positive toward the husk. Voxels within 0.08 of the middle plane count for neither
            // side.
            float side = body.cx[k] * blowFromX + body.cz[k] * blowFromZ;
            if (side > 0.08F) {
                nearSum += off;
                near++;
            } else if (side < -0.08F) {
                farSum += off;
                far++;
            }
        }
        // Zero when either side has no voxels. For example, a mean of 0.05 on the near side and
        // 0.02 on the far side gives 0.03, above MIN_DENTED.
        return near == 0 || far == 0 ? 0.0F : nearSum / near - farSum / far;
    }

    private static final String KNOCKBACK_RESISTANCE = "minecraft:knockback_resistance";

    /**
     * One explosion next to the player, in a cleared space of its own: TNT
     * or an ignited creeper goes off at {@code ox, oz} from the player. A
     * weakened swarm is damaged first and must be brought down to half a
     * heart without dying.
     */
    private static void blast(Minecraft mc, List<DevAutoTest.Step> steps, String name, String shot, int slot, double ox, double oz, boolean weakened) {
        steps.add(new DevAutoTest.Step("blast " + name, 20, () -> {
            DevGame.command(mc, "kill @e[type=minecraft:husk]");
            // Each blast gets its own cleared space, so craters from earlier blasts do not touch
            // it.
            BlockPos at = spot.south(20 * slot);
            DevGame.command(mc, String.format("fill %d %d %d %d %d %d minecraft:air",
                    at.getX() - 8, at.getY(), at.getZ() - 8,
                    at.getX() + 8, at.getY() + 8, at.getZ() + 8));
            DevGame.command(mc, String.format(Locale.ROOT, "tp @s %.1f %d %.1f -40 15",
                    at.getX() + 0.5, at.getY(), at.getZ() + 0.5));
            DevGame.command(mc, "effect give @s minecraft:instant_health 1 5");
        }));
        if (weakened) {
            // Runs 25 ticks after the heal above, so the blast meets a weakened swarm.
            steps.add(new DevAutoTest.Step("blast " + name + " weakened", 25,
                    () -> DevGame.command(mc, String.format(Locale.ROOT,
                            "damage @s %.0f minecraft:generic", 15.0F))));
        }
        steps.add(new DevAutoTest.Step("blast " + name + " lit", 2, () -> {
            healthBefore = mc.player.getHealth();
            lowestHealth = healthBefore;
            // A null heldAt means the swarm has not yet been held during this blast.
            heldAt = null;
            heldDrift = 0.0;
            // Armed here and read, then disarmed, by floatingVoxels in the rebuilt step.
            LandingWatch.watchGround();
            // A fuse of 1 makes the charge go off almost at once.
            String what = name.equals("creeper")
                    ? "minecraft:creeper %.2f %.2f %.2f {ignited:1b,Fuse:1s}"
                    : "minecraft:tnt %.2f %.2f %.2f {fuse:1s}";
            DevGame.command(mc, String.format(Locale.ROOT, "summon " + what,
                    mc.player.getX() + ox, mc.player.getY(), mc.player.getZ() + oz));
        }));

        // Through the explosion and its fall: on every frame where the power
        // lasts, the player's drift from where it was first held is measured.
        for (int i = 0; i < 18; i++) {
            // Two-digit frames, "9700-blast-near" to "9717-blast-near", 5 ticks apart, 90 ticks in
            // all.
            String frame = shot + String.format("%02d", i) + "-blast-" + name;
            steps.add(new DevAutoTest.Step("blast " + name + " frame " + i, 4, () -> {
                DevAutoTest.shot(mc, frame);
                lowestHealth = Math.min(lowestHealth, mc.player.getHealth());
                // Drift is horizontal only and is measured from the first frame where the swarm
                // was held.
                if (LocalPower.blownApart()) {
                    if (heldAt == null) {
                        heldAt = mc.player.position();
                    }
                    double dx = mc.player.getX() - heldAt.x;
                    double dz = mc.player.getZ() - heldAt.z;
                    heldDrift = Math.max(heldDrift, Math.sqrt(dx * dx + dz * dz));
                }
            }));
        }
        steps.add(new DevAutoTest.Step("blast " + name + " rebuilt", 60, () -> {
            PlayerForm form = Forms.get(mc.player.getId());
            Swarm swarm = form != null ? form.swarm() : null;
            // -1 stands for no swarm, and it fails below.
            float torn = swarm != null ? swarm.blastTornShare() : -1.0F;
            DevAutoTest.log(String.format(Locale.ROOT,
                    "blast %s: %.0f%% of the body torn off, health %.1f -> %.1f at the lowest, "
                            + "held in place: %s (moved %.3f blocks across while held), still held: %s",
                    name, torn * 100.0F, healthBefore, lowestHealth, heldAt != null, heldDrift,
                    LocalPower.blownApart()));
            // A torn share of 0.85 divides a body blown apart, which must be held, from one partly
            // torn, which must not be.
            if (torn >= 0.85F && heldAt == null) {
                DevAutoTest.fail("the swarm blown apart by the blast " + name + " was not held in place");
            }
            if (torn < 0.85F && heldAt != null) {
                DevAutoTest.fail("the swarm partly torn by the blast " + name + " was held in place");
            }
            if (heldDrift > 0.05) {
                DevAutoTest.fail("the swarm blown apart by the blast " + name + " moved while held");
            }
            if (LocalPower.blownApart()) {
                DevAutoTest.fail("the swarm is still held after the blast " + name);
            }
            int floating = LandingWatch.floatingVoxels();
            DevAutoTest.log(String.format(Locale.ROOT,
                    "blast %s: at most %d voxels resting on air", name, floating));
            if (floating > 0) {
                DevAutoTest.fail("voxels of the blast " + name + " rested on air");
            }
            if (torn < 0.0F) {
                DevAutoTest.fail("no swarm after the blast " + name);
            } else if (name.equals("near") && torn < 0.9F) {
                DevAutoTest.fail("the TNT right next to the swarm did not blow it all apart");
            } else if (name.equals("far") && (torn <= 0.02F || torn >= 0.9F)) {
                DevAutoTest.fail("the TNT farther off did not tear off only part of the swarm");
            }
            // Half a heart is 1 health point; a weakened swarm must end at or below 1.3 but never
            // under 1.0.
            if (lowestHealth < 1.0F || mc.player.isDeadOrDying()) {
                DevAutoTest.fail("the blast " + name + " killed the swarm");
            } else if (weakened && lowestHealth > 1.3F) {
                DevAutoTest.fail("the blast " + name + " did not bring the weakened swarm down to half a heart");
            }
        }));
        steps.add(new DevAutoTest.Step("blast " + name + " checks", 2, () -> {
            // Named like "97z-blast-near-rebuilt"; 'z' comes after the digits, so this shot sorts
            // after the blast frames.
            DevAutoTest.shot(mc, shot + "z-blast-" + name + "-rebuilt");
            PlayerForm form = Forms.get(mc.player.getId());
            Swarm swarm = form != null ? form.swarm() : null;
            // A missing swarm has already failed in the rebuilt step.
            if (swarm == null) {
                return;
            }
            float worst = 0.0F;
            for (int k = 0; k < swarm.size; k++) {
                float dx = swarm.px[k] - swarm.tx[k];
                float dy = swarm.py[k] - swarm.ty[k];
                float dz = swarm.pz[k] - swarm.tz[k];
                worst = Math.max(worst, (float) Math.sqrt(dx * dx + dy * dy + dz * dz));
            }
            DevAutoTest.log(String.format(Locale.ROOT,
                    "blast %s: the body is back, farthest voxel %.3f blocks from its place, still in progress: %s",
                    name, worst, swarm.blastActive()));
            // Every voxel must be back within 0.30 blocks of its place and the blast finished.
            if (swarm.blastActive() || worst > 0.30F) {
                DevAutoTest.fail("the swarm did not build itself up again after the blast " + name);
            }
        }));
    }

    @Nullable
    private static Projectile arrowNear(Minecraft mc) {
        // Finds any projectile within 40 blocks and returns whichever the level lists first.
        List<Projectile> found = mc.level.getEntitiesOfClass(Projectile.class,
                mc.player.getBoundingBox().inflate(40.0));
        return found.isEmpty() ? null : found.get(0);
    }

}
