/*
 * Checks how the swarm reacts to harm and to an elytra, mostly by watching the client form from
 * Forms and LocalPower after events started on the server. A zombie's blow moves voxels off their
 * places, a TNT-strength blast tears the form apart, the creeper form's swell ends in its own
 * blast, an arrow parts the voxels and passes through without damage, and a fall ends in a hard
 * landing. The elytra tests check that the ascension starts only when it is put on at ground
 * level, that a step forward cuts it, and that HeavenSky is drawn only while it runs. The rocket
 * test counts client particles to show that the trail is hidden while the form shows.
 */
package fr.jallarex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import fr.jallarex.client.form.AscensionStages;
import fr.jallarex.client.form.Forms;
import fr.jallarex.client.form.PlayerForm;
import fr.jallarex.client.power.LocalPower;
import fr.jallarex.client.render.mc26.HeavenSky;
import fr.jallarex.client.swarm.Swarm;
import fr.jallarex.server.ServerPowerStates;

import net.minecraft.client.KeyMapping;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.FireworkExplosion;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.fml.loading.StandInGame;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J30: a blow dents the swarm, a blast tears it, the creeper form's own blast bursts it, an arrow parts it, a fall lands
 * it hard. J31: an elytra put on raises the swarm to heaven and leaves it wings; rockets leave no trail while the form
 * shows.
 */
class HitWingsTest {
    private static final int Y = StandInGame.SURFACE_Y;

    private StandInGame game;

    @AfterEach
    void leave() {
        game.logout(game.serverPlayer);
    }

    private void start(Path dir, boolean swarm) throws Exception {
        game = StandInGame.start(dir);
        game.command("jallarex skilltree false");
        game.tick();
        // Forty ticks let the morph into the swarm finish before anything hits it.
        if (swarm) press(KeyBindings.TOGGLE_FORM, 40);
    }

    private void press(KeyMapping key, int ticks) {
        KeyMapping.click(key.getKey());
        game.tick(ticks);
    }

    private PlayerForm form() {
        return Forms.get(game.player.getId());
    }

    /** How far the swarm's voxels are off their places in the body, on average. */
    private float offPlace() {
        Swarm swarm = form().swarm();
        double sum = 0;
        for (int k = 0; k < swarm.size; k++) {
            sum += Math.sqrt(Math.pow(swarm.px[k] - swarm.tx[k], 2) + Math.pow(swarm.py[k] - swarm.ty[k], 2)
                    + Math.pow(swarm.pz[k] - swarm.tz[k], 2));
        }
        return (float) (sum / swarm.size);
    }

    @Test
    void aBlowDentsTheSwarmAndABlastTearsItApart(@TempDir Path dir) throws Exception {
        start(dir, true);
        Zombie zombie = EntityTypes.ZOMBIE.create(game.serverLevel, EntitySpawnReason.TRIGGERED);
        // 1.3 blocks ahead along z, close enough for the zombie to reach him.
        zombie.setPos(0.5, Y, 1.8);
        game.serverLevel.addFreshEntity(zombie);
        game.tick();
        // A baseline, since voxels may be slightly off their places even at rest.
        float calm = offPlace();
        // The server's damage event reaches his client, where the swarm takes the blow.
        zombie.doHurtTarget(game.serverLevel, game.serverPlayer);
        // The blow's strength is random; its dent peaks over the next few ticks.
        float dent = 0;
        for (int t = 0; t < 3; t++) {
            game.tick();
            dent = Math.max(dent, offPlace());
        }
        // The dent must exceed the baseline by more than 0.005.
        assertTrue(dent > calm + 0.005F, "dented: " + calm + " -> " + dent);
        zombie.discard();
        // The zombie is removed and forty ticks let the swarm settle before the blast.
        game.tick(40);

        // A blast right beside him: the damage comes first, then the explosion packet places it.
        game.serverLevel.explode(null, 1.5, Y, 0.5, 4.0F, Level.ExplosionInteraction.TNT);
        game.tick();
        assertTrue(form().lastBlastTorn() > 0.9F, "torn " + form().lastBlastTorn());
        assertTrue(LocalPower.blownApart());
        // The blast tears the form, yet the player survives it.
        assertTrue(game.serverPlayer.isAlive());
        game.tick(80);
        // Eighty ticks are enough for the form to rebuild itself.
        assertFalse(LocalPower.blownApart(), "built up again");
    }

    @Test
    void theCreeperFormsOwnBlastEndsTheFormAndBurstsIt(@TempDir Path dir) throws Exception {
        start(dir, true);
        // The creeper form is requested straight from LocalPower, and sixty ticks let it take
        // shape as a solid mob.
        LocalPower.requestForm(game.player, EntityTypes.CREEPER);
        game.tick(60);
        assertTrue(form().isMobSolid());
        // The use key makes the creeper form swell, which shows as the server's mob pose.
        press(game.minecraft.options.keyUse, 3);
        assertTrue(ServerPowerStates.get(game.serverPlayer).mobPose(), "it swells");
        game.tick(30);
        // Exactly one explosion, at his own position, is the only one in the server level's
        // record.
        assertEquals(List.of(game.serverPlayer.position()), game.serverLevel.explosions);
        assertNull(ServerPowerStates.get(game.serverPlayer).mob(), "the form ended with the blast");
        // A lower threshold than the TNT blast, which must tear above 0.9.
        assertTrue(form().lastBlastTorn() > 0.5F, "burst: " + form().lastBlastTorn());
    }

    @Test
    void anArrowFliesThroughAndPartsTheSwarm(@TempDir Path dir) throws Exception {
        start(dir, true);
        Arrow arrow = EntityTypes.ARROW.create(game.serverLevel, EntitySpawnReason.TRIGGERED);
        // The arrow starts four blocks east at chest height, moving west at 0.5 a block a tick,
        // straight through him.
        arrow.setPos(4.5, Y + 1.2, 0.5);
        arrow.setDeltaMovement(-0.5, 0, 0);
        game.serverLevel.addFreshEntity(arrow);
        float widest = 0;
        int inReach = 0;
        // Peaks are taken tick by tick, because the parting and the reach are passing effects.
        for (int i = 0; i < 16; i++) {
            game.tick();
            widest = Math.max(widest, form().swarm().partingWidest());
            if (form().projectilesInReach() > 0) inReach++;
        }
        assertTrue(inReach > 5, "in reach for " + inReach + " ticks");
        assertTrue(widest > 0.15F, "parted " + widest);
        // Past x = -2 means it has gone fully through him and beyond.
        assertTrue(arrow.getX() < -2.0, "flown on through");
        // His health is still the full 20, so the arrow did no damage.
        assertEquals(20.0F, game.serverPlayer.getHealth());
    }

    @Test
    void aFallOntoTheGroundLandsTheSwarmHard(@TempDir Path dir) throws Exception {
        start(dir, true);
        // He drops half a block a tick from six blocks up, moved within his tick before the mod reads his fall.
        game.player.setPos(0.5, Y + 6, 0.5);
        // HIGHEST priority moves him before the mod's own listener reads his fall. From Y + 6, at
        // 0.5 a tick, he reaches the ground after twelve ticks and is held there by max with Y, so
        // the sixteen ticks cover the landing.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (ClientTickEvent.Post e) ->
                game.player.setPos(0.5, Math.max(Y, game.player.getY() - 0.5), 0.5));
        game.tick(16);
        assertTrue(form().lastImpact() > 0.1F, "impact " + form().lastImpact());
        assertTrue(form().swarm().impactActive(), "a hard landing");
    }

    @Test
    void anElytraPutOnRaisesTheSwarmToHeavenAndLeavesItWings(@TempDir Path dir) throws Exception {
        start(dir, true);
        // The frame counter accumulates, so only the difference from this baseline counts.
        int skies = HeavenSky.drawnFrames();
        game.player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.ELYTRA));
        // One tick after putting the elytra on at ground level, the ascension is already active.
        game.tick();
        AscensionStages ascension = form().ascension();
        assertTrue(ascension.active());
        assertTrue(LocalPower.ascending(), "it holds the player");
        // The lift is measured partway through, and the ascension has ended after 186 ticks in
        // total.
        game.tick(100);
        assertTrue(ascension.lift() > 2.0F, "raised " + ascension.lift());
        game.tick(85);
        assertFalse(ascension.active());
        assertTrue(form().swarm().wingsActive(), "wings");
        // The heaven sky was drawn on every frame of the sequence, and no more.
        int drawn = HeavenSky.drawnFrames() - skies;
        // Between 180 and 182 frames, allowing for a frame either way at the start and the end of
        // the sequence.
        assertTrue(drawn >= 180 && drawn <= 182, drawn + " sky frames");
        game.tick();
        // One more tick draws no further sky, so the sky stops with the ascension.
        assertEquals(drawn, HeavenSky.drawnFrames() - skies);
    }

    @Test
    void anElytraPutOnAloftStartsNothingAndAStepCutsTheAscension(@TempDir Path dir) throws Exception {
        start(dir, true);
        // Three blocks above the ground, so putting the elytra on here does not count as being on
        // the ground.
        game.player.setPos(0.5, Y + 3, 0.5);
        game.player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.ELYTRA));
        game.tick();
        assertFalse(form().ascension().active(), "not off the ground");
        game.player.setPos(0.5, Y, 0.5);
        game.tick(2);
        assertFalse(form().ascension().active(), "nor once landed with it on");

        // Taking it off and putting it back on while standing is what starts the ascension; merely
        // landing with it on does not.
        game.player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        game.tick();
        game.player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.ELYTRA));
        game.tick(20);
        assertTrue(LocalPower.ascending());
        // A step forward held for a single tick is enough to cut the ascension.
        game.minecraft.options.keyUp.setDown(true);
        game.tick();
        game.minecraft.options.keyUp.setDown(false);
        assertFalse(LocalPower.ascending(), "a step cuts it");
        // After it is cut, the sequence fades out within fifteen ticks.
        game.tick(15);
        assertFalse(form().ascension().active(), "faded out");
    }

    @Test
    void rocketsLeaveNoTrailWhileTheFormShows(@TempDir Path dir) throws Exception {
        start(dir, false);
        assertTrue(trail(new ItemStack(Items.FIREWORK_ROCKET)) > 0, "a human's rocket trails");
        press(KeyBindings.TOGGLE_FORM, 40);
        // Zero particles means neither the trail nor the rocket's end shows anything while the
        // form is on.
        assertEquals(0, trail(new ItemStack(Items.FIREWORK_ROCKET)), "none from the swarm's, nor its end");
        ItemStack stars = new ItemStack(Items.FIREWORK_ROCKET);
        stars.set(DataComponents.FIREWORKS, new Fireworks(1, List.of(new FireworkExplosion(List.of(0xFF0000)))));
        // Exactly one particle counts, so a rocket with an explosion is still seen going off.
        assertEquals(1, trail(stars), "a rocket with stars still goes off");
    }

    /** The particles a rocket boosting the player leaves over its life on his client. */
    private int trail(ItemStack item) {
        // Counts the difference in the client level's particle list, so particles from earlier
        // steps are not counted.
        int before = game.clientLevel.particles.size();
        game.clientLevel.addFreshEntity(new FireworkRocketEntity(game.clientLevel, item, game.player));
        // Twenty-five ticks cover the rocket's flight and its end.
        game.tick(25);
        return game.clientLevel.particles.size() - before;
    }
}
