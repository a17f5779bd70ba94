/*
 * Starts a StandInGame per test, optionally in swarm form, drives it with key presses and ticks,
 * and then inspects the submits of the last rendered frame. Predicates pick submits by the object
 * they carry, their render type's name or their Sampler0 texture. drawn replays the chosen submits
 * into a counting VertexConsumer, turning them into vertex counts, coordinate sums and an x range.
 * The game field is shared: start must run first in every test, because leave logs the server
 * player out afterwards.
 */
package fr.jallarex.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.commands.RenderPass;

import fr.jallarex.JallaRex;
import fr.jallarex.client.KeyBindings;
import fr.jallarex.client.form.FirstPersonArms;
import fr.jallarex.client.form.Forms;
import fr.jallarex.client.form.PlayerForm;
import fr.jallarex.client.power.LocalPower;
import fr.jallarex.client.render.mc26.HeavenSky;
import fr.jallarex.network.PowerState;
import fr.jallarex.network.PowerStatePayload;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeStorage.Submit;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.StandInGame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J32: the frame reaches the mod's draw hooks, and its draws land in what the frame submits. */
class DrawHooksTest {
    /**
     * The texture that the held grass block is drawn with.
     */
    private static final Identifier GRASS_ITEM = Identifier.withDefaultNamespace("textures/item/grass_block.png");
    /**
     * The mod's white texture, which the halo's glow and cubes are drawn with.
     */
    private static final Identifier WHITE = JallaRex.id("textures/misc/white.png");

    /**
     * Assigned by start and read by every helper and by leave.
     */
    private StandInGame game;

    @AfterEach
    void leave() {
        // Runs after every test, so each test must have called start.
        game.logout(game.serverPlayer);
    }

    /** Off the skill tree, seen from {@code camera}, in swarm form once {@code swarm}. */
    private void start(Path dir, CameraType camera, boolean swarm) throws Exception {
        game = StandInGame.start(dir);
        game.command("jallarex skilltree false");
        game.minecraft.options.setCameraType(camera);
        // One tick before any press, so a frame exists with the chosen camera.
        game.tick();
        // Twenty ticks after the form key gives a swarm, as the tests below also rely on.
        if (swarm) press(KeyBindings.TOGGLE_FORM, 20);
    }

    private void press(KeyMapping key, int ticks) {
        // The click is only acted on during the ticks that follow.
        KeyMapping.click(key.getKey());
        game.tick(ticks);
    }

    private PlayerForm form() {
        return Forms.get(game.player.getId());
    }

    private List<Submit> submits(Predicate<Submit> which) {
        // Only the most recent frame's submits are seen, so a filter reflects the state after the
        // last tick.
        return game.lastFrame.submits.stream().filter(which).toList();
    }

    private static Predicate<Submit> textured(String type, Identifier texture) {
        // The render type's name and the texture bound to Sampler0 must both match.
        return s -> s.type().name.equals(type) && s.type().state.textures.get("Sampler0").location().equals(texture);
    }

    /** The vertices the submits draw, replayed: {count, sum x, sum y, sum z, min x, max x}. */
    private static float[] drawn(List<Submit> submits) {
        // The minimum starts at the largest float and the maximum at its negative, so the first
        // vertex sets both. With no vertices the count stays 0.
        float[] out = {0, 0, 0, 0, Float.MAX_VALUE, -Float.MAX_VALUE};
        // Only positions are recorded; every other attribute call is ignored and returns the sink
        // so calls can chain.
        VertexConsumer sink = new VertexConsumer() {
            public VertexConsumer addVertex(float x, float y, float z) {
                out[0]++; out[1] += x; out[2] += y; out[3] += z;
                out[4] = Math.min(out[4], x); out[5] = Math.max(out[5], x);
                return this;
            }
            public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
            public VertexConsumer setColor(int argb) { return this; }
            public VertexConsumer setUv(float u, float v) { return this; }
            public VertexConsumer setUv1(int u, int v) { return this; }
            public VertexConsumer setUv2(int u, int v) { return this; }
            public VertexConsumer setUv3(float u, float v) { return this; }
            public VertexConsumer setNormal(float x, float y, float z) { return this; }
            public VertexConsumer setLineWidth(float width) { return this; }
        };
        // Each draw is replayed with the last pose entry its submit was recorded with.
        for (Submit s : submits) s.draw().render(s.pose().last(), sink);
        return out;
    }

    private List<Submit> custom() {
        // Submits that carry no vanilla object and are not the shadow, which leaves the mod's own
        // draws.
        return submits(s -> s.what() == null && !s.type().name.equals("entity_shadow"));
    }

    @Test
    void theSwarmWithholdsThePlayerModelButKeepsHisHeldItem(@TempDir Path dir) throws Exception {
        start(dir, CameraType.THIRD_PERSON_BACK, false);
        game.player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.GRASS_BLOCK));
        game.tick();
        // In human form the player is one vanilla Model submit, and his held block is one cutout
        // submit.
        assertEquals(1, submits(s -> s.what() instanceof Model).size(), "human: the vanilla model");
        assertEquals(1, submits(textured("entity_cutout", GRASS_ITEM)).size(), "and the held block");

        press(KeyBindings.TOGGLE_FORM, 20);
        assertTrue(submits(s -> s.what() instanceof Model).isEmpty(), "the swarm withholds the model");
        assertEquals(1, submits(textured("entity_cutout", GRASS_ITEM)).size(), "but shows the held block");
        // More vertices than the swarm's size, since each voxel is drawn with several vertices.
        assertTrue(drawn(custom())[0] > form().swarm().size, "the swarm's voxels are submitted");

        // A solid block disguise shows no held items: the vanilla submit is withheld whole.
        press(KeyBindings.DISGUISE, 30);
        assertTrue(form().isSolidBlock());
        // No submit carries a vanilla object, neither the model nor the held item.
        assertTrue(submits(s -> s.what() != null).isEmpty());
        assertEquals(1, submits(s -> s.type().name.equals("solid_moving_block")).size(), "drawn as its block");
    }

    /** J2's receiving half: another player's swarm reaches this client, which draws it in place of his model. */
    @Test
    void anotherPlayersSwarmIsDrawnInPlaceOfHisModel(@TempDir Path dir) throws Exception {
        // In first person the local player's own model is not drawn, so the only Model submit is
        // the other player's.
        start(dir, CameraType.FIRST_PERSON, false);
        ServerPlayer other = game.join("Other");
        game.tick();
        assertEquals(1, submits(s -> s.what() instanceof Model).size(), "his vanilla model");

        // The plain swarm with no mob form, the same state MobFormTest sends for wear(null).
        game.send(other, new PowerStatePayload(new PowerState(true, null, false, null, null, false, false, null, -1, false)));
        game.tick(20);
        assertTrue(submits(s -> s.what() instanceof Model).isEmpty(), "withheld for his swarm");
        assertTrue(drawn(custom())[0] > Forms.get(other.getId()).swarm().size, "his swarm's voxels are submitted");

        game.send(other, new PowerStatePayload(PowerState.HUMAN));
        // Forty ticks are given for the change back to human.
        game.tick(40);
        assertEquals(1, submits(s -> s.what() instanceof Model).size(), "human again");
    }

    @Test
    void theShadowFollowsTheForm(@TempDir Path dir) throws Exception {
        start(dir, CameraType.THIRD_PERSON_BACK, true);
        float[] shadow = drawn(submits(s -> s.type().name.equals("entity_shadow")));
        // The shadow is a single quad of four vertices.
        assertEquals(4, shadow[0]);
        // The x range is the shadow's width: 1.0 is a diameter, so the radius is 0.5.
        assertEquals(1.0F, shadow[5] - shadow[4], 1e-4, "the swarm keeps the player's 0.5 radius");

        game.player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.GRASS_BLOCK));
        // With a block in hand, the disguise key makes the form a solid block.
        press(KeyBindings.DISGUISE, 30);
        assertTrue(submits(s -> s.type().name.equals("entity_shadow")).isEmpty(), "a solid block casts none");
    }

    @Test
    void theFirstPersonArmAndCubeViewAreSwarms(@TempDir Path dir) throws Exception {
        start(dir, CameraType.FIRST_PERSON, false);
        // In human first person, the arm is one vanilla ModelPart submit.
        assertEquals(1, submits(s -> s.what() instanceof ModelPart).size(), "human: the vanilla arm");

        press(KeyBindings.TOGGLE_FORM, 20);
        assertTrue(submits(s -> s.what() != null).isEmpty(), "the vanilla arm is replaced");
        assertTrue(FirstPersonArms.lastVoxelCount() > 0);
        float[] arm = drawn(custom());
        assertTrue(arm[0] > 0, "the arm swarm is submitted");

        // Crouched into the cube, the hands give way to the cube view in front of the eye.
        game.minecraft.options.keyShift.setDown(true);
        game.tick(10);
        assertTrue(submits(s -> s.what() != null).isEmpty());
        float[] cube = drawn(custom());
        assertTrue(cube[0] > 0, "the cube view is submitted");
        // The average x of the cube view's vertices must lie at least 0.5 left of the arm's
        // average x; for an arm average of 0.7, the cube's must stay below 0.2.
        assertTrue(cube[1] / cube[0] < arm[1] / arm[0] - 0.5F, "centred, where the arm hung to the right");
    }

    @Test
    void anAscensionDrawsTheHaloAndTheHeavenSky(@TempDir Path dir) throws Exception {
        start(dir, CameraType.THIRD_PERSON_BACK, true);
        // The frame count is taken before the ascension, so the check below measures only these 80
        // ticks.
        int skies = HeavenSky.drawnFrames();
        game.player.setOnGround(true);
        game.player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.ELYTRA));
        // On the ground, in swarm form with an elytra on the chest, 80 ticks bring the ascension
        // on.
        game.tick(80);
        assertTrue(form().ascension().active());
        assertFalse(submits(textured("jallarex_glow", WHITE)).isEmpty(), "the halo glows");
        assertFalse(submits(textured("entity_cutout", WHITE)).isEmpty(), "around its solid cubes");

        // Each frame after the level, the sky's two passes run with the pipelines compiled from its shaders.
        assertEquals(skies + 80, HeavenSky.drawnFrames());
        List<RenderPass> passes = RenderSystem.getDevice().passes;
        // The sky's two passes are the last two recorded on the device, volume first.
        RenderPass volume = passes.get(passes.size() - 2), composite = passes.get(passes.size() - 1);
        assertEquals(JallaRex.id("core/heaven_volume"), volume.pipeline.info().fragmentShader);
        assertEquals(JallaRex.id("core/heaven_composite"), composite.pipeline.info().fragmentShader);
        // Each pass draws exactly three vertices.
        assertEquals(3, volume.drawnVertices);
        assertEquals(3, composite.drawnVertices);
        // The composite pass must have a VolumeSampler uniform bound.
        assertNotNull(composite.uniforms.get("VolumeSampler"));
    }

    @Test
    void theWheelSetsTheCarriedWaterOnlyWhileAimingAtIt(@TempDir Path dir) throws Exception {
        start(dir, CameraType.FIRST_PERSON, true);
        // Flag 3 on setBlock also sends the change to clients, so the client can aim at this
        // water.
        game.serverLevel.setBlock(new BlockPos(0, -60, 2), Blocks.WATER.defaultBlockState(), 3);
        game.player.setXRot(45);
        press(KeyBindings.CARRY, 1);
        // Three notches of the wheel while aiming at the water change the carried amount and
        // report it in the overlay.
        game.minecraft.mouseHandler.onScroll(game.minecraft.getWindow().handle(), 0, 3);
        assertEquals(Component.translatable("jallarex.msg.carry_water_amount", 5, 16).getString(),
                game.minecraft.gui.hud.overlayMessage().getString());
        // The wheel is consumed, so the hotbar stays on slot 0.
        assertEquals(0, game.player.getInventory().getSelectedSlot(), "taken from the hotbar");

        // Off the water, the wheel scrolls the hotbar again.
        game.player.setXRot(-45);
        game.minecraft.mouseHandler.onScroll(game.minecraft.getWindow().handle(), 0, 1);
        // One notch from slot 0 wraps around to slot 8.
        assertEquals(8, game.player.getInventory().getSelectedSlot());
    }

    @Test
    void theInputIsHeldWhileSmothering(@TempDir Path dir) throws Exception {
        start(dir, CameraType.FIRST_PERSON, true);
        // The cow exists only in the client level.
        Cow cow = EntityTypes.COW.create(game.clientLevel, EntitySpawnReason.TRIGGERED);
        cow.setPos(0.5, -60, 2.0);
        game.clientLevel.addFreshEntity(cow);
        game.player.setXRot(35);
        game.minecraft.options.keyAttack.setDown(true);
        // Holding attack for 11 ticks while looking at the cow starts smothering it.
        game.tick(11);
        game.minecraft.options.keyAttack.setDown(false);
        assertEquals(cow.getId(), LocalPower.smothering());

        game.minecraft.options.keyUp.setDown(true);
        game.minecraft.options.keyShift.setDown(true);
        game.tick();
        // Forward is held, yet the move vector stays at zero.
        assertEquals(0.0F, game.player.input.getMoveVector().y, "the ride holds the player still");
        assertFalse(game.player.isShiftKeyDown(), "and owns the sneak key");

        // Let go with the attack key: the keys move and crouch again.
        press(game.minecraft.options.keyAttack, 1);
        assertEquals(-1, LocalPower.smothering());
        assertEquals(1.0F, game.player.input.getMoveVector().y);
        assertTrue(game.player.isShiftKeyDown());
    }
}
