/*
 * Drives a full client and server through StandInGame to check that a player in swarm form takes a
 * mob's form with the use key, leaves it with the toggle key, is refused when the form is
 * unlearned or there is no room, can take a form through the wardrobe's request, and fires a
 * form's action. Each test starts a fresh world in its own temporary directory, turns the swarm on
 * with the toggle key, then spawns mobs on the server and waits a tick for their client copies.
 * The checks read both sides: the server's power state for the worn mob, the client's PlayerForm
 * for the settled look, the HUD overlay for messages, and the list of sent payloads.
 */
package fr.jallarex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import fr.jallarex.client.form.Forms;
import fr.jallarex.client.form.PlayerForm;
import fr.jallarex.client.power.LocalPower;
import fr.jallarex.network.MobActionPayload;
import fr.jallarex.network.MobForm;
import fr.jallarex.power.MobAction;
import fr.jallarex.power.MobActions;
import fr.jallarex.server.ServerPowerStates;

import net.minecraft.client.KeyMapping;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.StandInGame;

import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J26: the use key on a mob takes its form, the toggle key leaves it; the wardrobe asks for one. J27: with an empty
 * hand the use key sends the form's action to the server.
 */
class MobFormClientTest {
    private static final int Y = StandInGame.SURFACE_Y;

    /**
     * Assigned at the start of each test; leave() reads it afterwards, so every test has to start
     * a game before anything else.
     */
    private StandInGame game;

    /** Leaving the world drops the client's powers, so the next test starts human. */
    @AfterEach
    void leave() {
        game.logout(game.serverPlayer);
    }

    /** The world, off the skill tree unless {@code tree}, the player in swarm form looking ahead and a little down. */
    private void startInSwarm(Path dir, boolean tree) throws Exception {
        game = StandInGame.start(dir);
        // The boolean is appended to the command as is, so false turns the tree off, and the tests
        // below show that powers then need no purchase.
        game.command("jallarex skilltree " + tree);
        // Skills are granted only when the tree is on, so the swarm is usable; a mob form must
        // still be learned on its own, which the refusal test relies on.
        if (tree) game.command("jallarex skills @s grant all");
        // One tick lets the command's effect reach the client before the toggle key is pressed.
        game.tick();
        // Twenty ticks give the toggle time to take effect on both sides before the test goes on.
        press(KeyBindings.TOGGLE_FORM, 20);
        // A pitch of 20 degrees down brings the crosshair onto a mob standing two blocks ahead.
        game.player.setXRot(20);
    }

    /** A mob of {@code type} spawned on the server two blocks ahead; its client copy comes at the next tick. */
    private Entity spawn(EntityType<?> type) {
        // Created on the server level, so the client only learns of the mob through the sync on
        // the following tick.
        Entity mob = type.create(game.serverLevel, EntitySpawnReason.TRIGGERED);
        // The middle of the block two ahead along +z, at the shared height.
        mob.setPos(0.5, Y, 2.5);
        game.serverLevel.addFreshEntity(mob);
        game.tick();
        return mob;
    }

    private void press(KeyMapping key, int ticks) {
        // click counts one press of the key's bound input; the ticks that follow let the client
        // handle it and the server answer.
        KeyMapping.click(key.getKey());
        game.tick(ticks);
    }

    private void assertMessage(String key, Object... args) {
        // Compares the resolved strings, so the check needs the same translated text with the same
        // arguments, however the overlay component was built.
        assertEquals(Component.translatable(key, args).getString(), game.minecraft.gui.hud.overlayMessage().getString());
    }

    private PlayerForm form() {
        // Forms are looked up by the client entity's id, so this is the client's view of the form,
        // not the server's.
        return Forms.get(game.player.getId());
    }

    @Nullable
    private MobForm mobAtServer() {
        // The server's record: null while no mob form is worn, which several asserts check.
        return ServerPowerStates.get(game.serverPlayer).mob();
    }

    @Test
    void theUseKeyOnACowTakesItsFormAndTheToggleLeavesIt(@TempDir Path dir) throws Exception {
        startInSwarm(dir, false);
        spawn(EntityTypes.COW);
        // One tick is enough for the client's message; the form itself takes longer to settle.
        press(game.minecraft.options.keyUse, 1);
        // Only the start of the message is pinned, so text after the cow's name does not matter.
        assertTrue(game.minecraft.gui.hud.overlayMessage().getString()
                .startsWith(Component.translatable("jallarex.msg.mob_on", EntityTypes.COW.getDescription()).getString()));
        // Forty more ticks let the server take the form and the swarm settle into the cow's shape.
        game.tick(40);
        assertEquals(EntityTypes.COW, mobAtServer().type());
        assertTrue(form().isMobSolid(), "the swarm has settled into the cow");
        assertEquals(EntityTypes.COW, form().mobLook().mimic.getType());
        assertTrue(form().mobLook().frame.count > 0, "its body was captured from the cow's model");
        // The player's box takes the cow's size, 0.9 wide and 1.4 high, on the client, and the
        // height on the server too.
        assertEquals(0.9F, game.player.getBbWidth(), 1e-6);
        assertEquals(1.4F, game.player.getBbHeight(), 1e-6);
        assertEquals(1.4F, game.serverPlayer.getBbHeight(), 1e-6);

        // Toggling leaves the mob but keeps the swarm on, hence msg.on rather than off, and the
        // height goes back to 1.8.
        press(KeyBindings.TOGGLE_FORM, 3);
        assertMessage("jallarex.msg.on");
        assertNull(mobAtServer());
        assertFalse(form().isMobSolid());
        assertEquals(1.8F, game.player.getBbHeight(), 1e-6);
    }

    @Test
    void anUnlearnedFormOrNoRoomIsRefused(@TempDir Path dir) throws Exception {
        startInSwarm(dir, true);
        Entity cow = spawn(EntityTypes.COW);
        // With the tree on and all skills granted, the cow has still not been learned, so the use
        // key is refused and nothing reaches the server.
        press(game.minecraft.options.keyUse, 5);
        assertMessage("jallarex.msg.mob_unknown", EntityTypes.COW.getDescription());
        assertNull(mobAtServer());

        // Learned, a spider is still wider than the gap beside the wall.
        cow.discard();
        // Discarding the cow first means the use key meets the spider rather than the cow.
        game.command("jallarex forms @s learn spider");
        // Flag 3 updates neighbours and sends the change to clients, so both sides see the stone
        // at x = 1 beside the spider's spot.
        game.serverLevel.setBlock(new BlockPos(1, Y, 0), Blocks.STONE.defaultBlockState(), 3);
        spawn(EntityTypes.SPIDER);
        press(game.minecraft.options.keyUse, 5);
        assertMessage("jallarex.msg.mob_no_room");
        assertNull(mobAtServer());
    }

    @Test
    void theWardrobeAsksAndTheFormIsTakenOnceTheSwarmIsIn(@TempDir Path dir) throws Exception {
        game = StandInGame.start(dir);
        game.command("jallarex skilltree false");
        game.tick();
        // Asked for as a human: the request is only stored as pending until the swarm is in.
        LocalPower.requestForm(game.player, EntityTypes.BLAZE);
        assertEquals(EntityTypes.BLAZE, LocalPower.pendingForm());
        game.tick(10);
        assertNull(mobAtServer(), "waits for the swarm to be in");
        // After 10 ticks nothing has reached the server; after 20 more the pending form has been
        // sent and cleared.
        game.tick(20);
        assertNull(LocalPower.pendingForm());
        assertEquals(EntityTypes.BLAZE, mobAtServer().type());
        // Settling takes longer than the server's acceptance, hence the extra 40 ticks before
        // isMobSolid.
        game.tick(40);
        assertTrue(form().isMobSolid());
    }

    /** The form of {@code type}, asked for as the wardrobe does, once it has settled. */
    private void wear(EntityType<?> type) {
        LocalPower.requestForm(game.player, type);
        // Sixty ticks must cover both the request reaching the server and the form settling; the
        // assert fails otherwise.
        game.tick(60);
        assertTrue(form().isMobSolid());
    }

    private long actionsSent() {
        // Counts every MobActionPayload sent since the game began, so the tests compare running
        // totals, not per-press numbers.
        return game.sent.stream().filter(p -> p instanceof MobActionPayload).count();
    }

    @Test
    void theUseKeySendsTheActionWhichTheServerTakes(@TempDir Path dir) throws Exception {
        startInSwarm(dir, false);
        wear(EntityTypes.ENDERMAN);

        // Looking at the sky there is nowhere to go: refused here, nothing sent.
        game.player.setXRot(-90);
        press(game.minecraft.options.keyUse, 2);
        assertMessage("jallarex.msg.teleport_nowhere");
        assertEquals(0, actionsSent());

        // At the ground ahead: the server teleports him there, and his client follows.
        game.player.setXRot(50);
        press(game.minecraft.options.keyUse, 2);
        assertEquals(1, actionsSent());
        // A non-null use time shows the server recorded a use of TELEPORT.
        assertTrue(MobActions.usedAt(game.serverPlayer, MobAction.TELEPORT) != null);
        assertTrue(game.serverPlayer.getZ() > 2.0, "teleported ahead: " + game.serverPlayer.position());
        assertEquals(game.serverPlayer.position(), game.player.position());

        // A chicken lays an egg; the next click within the cooldown only says how long to wait.
        wear(EntityTypes.CHICKEN);
        press(game.minecraft.options.keyUse, 2);
        // Exactly one egg item within a block of the player's box shows the server laid it.
        assertEquals(1, game.serverLevel.getEntitiesOfClass(ItemEntity.class, game.serverPlayer.getBoundingBox().inflate(1.0),
                item -> item.getItem().is(Items.EGG)).size());
        // The second press is refused by the client with the action's name and 300 as arguments;
        // the count staying at 2 shows it sent nothing.
        press(game.minecraft.options.keyUse, 2);
        assertMessage("jallarex.msg.mob_action_cooldown", Component.translatable("jallarex.mob_action.lay_egg"), 300);
        assertEquals(2, actionsSent());

        // With something in hand the key is left for the item.
        game.player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.EGG));
        // Clearing the overlay first lets the empty-string check below prove that this press
        // showed no message.
        game.minecraft.gui.hud.setOverlayMessage(Component.empty(), false);
        press(game.minecraft.options.keyUse, 2);
        assertEquals("", game.minecraft.gui.hud.overlayMessage().getString());
        assertEquals(2, actionsSent());
    }
}
