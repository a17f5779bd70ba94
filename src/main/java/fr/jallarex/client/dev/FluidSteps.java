package fr.jallarex.client.dev;

import fr.jallarex.client.KeyBindings;
import fr.jallarex.client.disguise.FluidSurface;
import fr.jallarex.client.form.Forms;
import fr.jallarex.client.form.PlayerForm;
import fr.jallarex.client.render.TerrainOverlay;
import fr.jallarex.power.FluidSpread;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.CameraType;
import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/// The fluid scenario of {@link DevAutoTest}. With a water bucket in hand the player becomes a
/// puddle -- on flat ground, beside a hole, in a pit and by a pond -- and comes back with the
/// disguise key. The steps check the shape of the disguise, that the puddle is handed to the
/// terrain and withdrawn from it, that no water is placed in the level, and that a real source
/// poured on the twin ground spreads into the predicted cells.
final class FluidSteps {
	/// The x offset of the twin ground.
	private static final int TWIN = 20;

	/// The cells vanilla's water takes from the source, for the disguised position.
	private static List<FluidSpread.Cell> predicted = List.of();
	/// The feet block of the disguised position.
	private static @Nullable BlockPos source;

	private FluidSteps() {}

	/// The steps of the scenario.
	static List<DevAutoTest.Step> steps(net.minecraft.client.Minecraft mc) {
		// A mutable list, because the pond frames and the closing steps are appended to it after
		// this.
		List<DevAutoTest.Step> steps = new java.util.ArrayList<>(List.of(
		new DevAutoTest.Step("fluid", 30, () -> {
			DevGame.command(mc, "clear @s");
			// Moves 40 blocks along x from where the previous scenario left the player, facing yaw
			// 0 with pitch 35 so the ground ahead is in the shots.
			DevGame.command(mc, "tp @s ~40 ~ ~ 0 35");
			DevGame.command(mc, "item replace entity @s weapon.mainhand with minecraft:water_bucket");
			mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
		}),
		new DevAutoTest.Step("becoming water", 5, () -> start(mc)),
		new DevAutoTest.Step("water wave", 8, () -> DevAutoTest.shot(mc, "70-fluid-wave")),
		new DevAutoTest.Step("water flowing out", 9, () -> DevAutoTest.shot(mc, "71-fluid-flowing")),
		new DevAutoTest.Step("water shape", 8, () -> {
			DevAutoTest.shot(mc, "72-fluid-shape");
			checkShape(mc);
		}),
		new DevAutoTest.Step("water binding", 30, () -> DevAutoTest.shot(mc, "73-fluid-binding")),
		new DevAutoTest.Step("water puddle", 2, () -> {
			DevAutoTest.shot(mc, "74-fluid-puddle");
			checkPuddle(mc);
			// As water the player's height must be 1.0; once standing again it is checked at 1.8.
			AutoTestChecks.checkHeight(mc, 1.0F, "as water");
		}),
		new DevAutoTest.Step("water in the terrain", 20, () -> {
			DevAutoTest.shot(mc, "74b-fluid-terrain");
			// Here the puddle must be both held and drawn by the terrain.
			checkTerrain(mc, true, "as water");
		}),
		new DevAutoTest.Step("water in first-person", 12, () -> mc.options.setCameraType(CameraType.FIRST_PERSON)),
		new DevAutoTest.Step("water from inside", 2, () -> {
			DevAutoTest.shot(mc, "75-fluid-first-person");
			// Switching to first-person must not take the puddle out of the terrain.
			if (!TerrainOverlay.holds(mc.player.getId()))
				DevAutoTest.fail("in first-person: the puddle left the terrain");
		}),
		new DevAutoTest.Step("water in F5", 10, () -> mc.options.setCameraType(CameraType.THIRD_PERSON_BACK)),
		new DevAutoTest.Step("water back", 8, () -> DevAutoTest.press(KeyBindings.DISGUISE)),
		new DevAutoTest.Step("water gathering", 30, () -> DevAutoTest.shot(mc, "76-fluid-back")),
		new DevAutoTest.Step("swarm from water", 2, () -> {
			DevAutoTest.shot(mc, "77-fluid-swarm");
			// After coming back, the server level must hold no water and the terrain must have let
			// the puddle go.
			checkNoWater(mc, "after water");
			checkTerrain(mc, false, "after water");
		}),
		new DevAutoTest.Step("water on the twin ground", 60, () -> pourTwin(mc)),
		new DevAutoTest.Step("twin water spread", 30, () -> checkTwin(mc, "flat ground")),

		new DevAutoTest.Step("fluid by a hole", 20, () -> {
			/* A hole two blocks deep beside the spot, dug the same on the twin ground. */
			DevGame.command(mc, "tp @s ~ ~ ~-14 0 35");
			// A single column two blocks deep, two blocks along z from the player; the next line
			// digs the same column at the twin offset.
			DevGame.command(mc, "fill ~ ~-1 ~2 ~ ~-2 ~2 minecraft:air");
			DevGame.command(mc, "fill ~" + TWIN + " ~-1 ~2 ~" + TWIN + " ~-2 ~2 minecraft:air");
		}),
		new DevAutoTest.Step("becoming water by the hole", 27, () -> start(mc)),
		new DevAutoTest.Step("water shape by the hole", 11, () -> {
			DevAutoTest.shot(mc, "78-fluid-hole-shape");
			checkShape(mc);
		}),
		new DevAutoTest.Step("water nearly merged by the hole", 14, () -> DevAutoTest.shot(mc, "79a-fluid-hole-merging")),
		new DevAutoTest.Step("water puddle by the hole", 2, () -> {
			DevAutoTest.shot(mc, "79-fluid-hole-puddle");
			checkPuddle(mc);
		}),
		new DevAutoTest.Step("back from the hole", 40, () -> DevAutoTest.press(KeyBindings.DISGUISE)),
		new DevAutoTest.Step("standing again", 2, () -> {
			checkNoWater(mc, "back from the hole");
			checkTerrain(mc, false, "back from the hole");
			AutoTestChecks.checkHeight(mc, 1.8F, "back from water");
			// Empties the hand; the pit step gives the bucket back before the next start.
			DevGame.command(mc, "clear @s");
		}),
		new DevAutoTest.Step("water on the twin hole", 60, () -> pourTwin(mc)),
		new DevAutoTest.Step("twin water by the hole", 30, () -> checkTwin(mc, "by the hole")),

		new DevAutoTest.Step("fluid in a pit", 20, () -> {
			/* A pit one block deep under and beside the player. */
			DevGame.command(mc, "item replace entity @s weapon.mainhand with minecraft:water_bucket");
			DevGame.command(mc, "tp @s ~ ~ ~-14 0 70");
			// A pit 5 wide in x and 2 long in z, one block down, taking the block under the player
			// and the one beside it.
			DevGame.command(mc, "fill ~-2 ~-1 ~ ~2 ~-1 ~1 minecraft:air");
		}),
		new DevAutoTest.Step("becoming water in the pit", 54, () -> start(mc)),
		new DevAutoTest.Step("water puddle in the pit", 2, () -> {
			DevAutoTest.shot(mc, "79b-fluid-pit-puddle");
			checkPuddle(mc);
		}),
		new DevAutoTest.Step("water of the pit in the terrain", 20, () -> {
			DevAutoTest.shot(mc, "79c-fluid-pit-terrain");
			checkTerrain(mc, true, "in the pit");
		}),
		new DevAutoTest.Step("back from the pit", 40, () -> DevAutoTest.press(KeyBindings.DISGUISE)),
		new DevAutoTest.Step("out of the pit", 2, () -> {
			checkNoWater(mc, "back from the pit");
			checkTerrain(mc, false, "back from the pit");
			DevGame.command(mc, "clear @s");
			// One block up, out of the pit, before the pond scenario.
			DevGame.command(mc, "tp @s ~ ~1 ~-4 0 35");
		}),

		/* A flat 5x7 pond of water next to the player. */
		new DevAutoTest.Step("fluid by a pond", 20, () -> {
			DevGame.command(mc, "item replace entity @s weapon.mainhand with minecraft:water_bucket");
			DevGame.command(mc, "tp @s ~ ~ ~-12 90 50");
			// The closing step refills exactly this box with grass, so both commands must keep the
			// same bounds.
			DevGame.command(mc, "fill ~-3 ~-1 ~-3 ~-7 ~-1 ~3 minecraft:water");
		}), new DevAutoTest.Step("becoming water by the pond", 36, () -> start(mc))));
		/* Eight consecutive frames of the pond, one per step. */
		for (int k = 0; k < 8; k++) {
			// The names 79d00 to 79d07 sort between the pit shots and 79f.
			String name = String.format("79d%02d-fluid-pond-relay", k);
			steps.add(new DevAutoTest.Step("pond relay " + k, 1, () -> pondShot(mc, name)));
		}
		steps.addAll(List.of(new DevAutoTest.Step("water of the pond in the terrain", 12, () -> pondShot(mc, "79f-fluid-pond-terrain")),
				new DevAutoTest.Step("back from the pond", 40, () -> DevAutoTest.press(KeyBindings.DISGUISE)),
				new DevAutoTest.Step("out of the pond", 2, () -> {
					checkTerrain(mc, false, "back from the pond");
					DevGame.command(mc, "clear @s");
					DevGame.command(mc, "fill ~-3 ~-1 ~-3 ~-7 ~-1 ~3 minecraft:grass_block");
					DevGame.command(mc, "tp @s ~ ~ ~-8 0 35");
				})));
		return steps;
	}

	/// Grabs a frame of the pond and logs whether the form is solid and drawn by the terrain, the
	/// color of the first upward face of the fluid surface, and the biome's water color.
	private static void pondShot(net.minecraft.client.Minecraft mc, String name) {
		DevAutoTest.shot(mc, name);
		PlayerForm form = Forms.get(mc.player.getId());
		FluidSurface surface = form != null ? form.fluidSurface() : null;
		// -1 marks that no upward face was found; it is logged as FFFFFFFF.
		int captured = -1;
		// Colors are read four per face, so face f starts at index f * 4; only the first upward
		// face is taken.
		if (surface != null)
			for (int f = 0; f < surface.faces && captured == -1; f++)
				if (surface.facing(f) == net.minecraft.core.Direction.UP)
					captured = surface.color(f * 4);
		// Without a source the biome color is logged as 0; only its low 24 RGB bits are printed.
		int biome = source != null ? net.minecraft.client.renderer.BiomeColors.getAverageWaterColor(mc.level, source) : 0;
		DevAutoTest.log(String.format("%s: solid %s, drawn by the terrain %s, top face color %08X, water color of the biome %06X", name,
				form != null && form.isSolidBlock(), form != null && form.fluidInTerrain(), captured, biome & 0xFFFFFF));
	}

	/// Predicts vanilla's spread from the player's position, then presses the disguise key.
	private static void start(net.minecraft.client.Minecraft mc) {
		// The feet block, counted so that y 63.6 gives 64.05, block 64, and y 64.5 gives 64.95,
		// still block 64.
		source = net.minecraft.core.BlockPos.containing(mc.player.getX(), mc.player.getY() + 0.45F, mc.player.getZ());
		predicted = fr.jallarex.power.FluidSpread.predict(mc.level, source, fr.jallarex.power.FluidSpread.Rules.water());
		// The last cell's step is logged as the number of rounds; an empty prediction logs 0.
		DevAutoTest.log("water source at " + source.toShortString() + ": " + predicted.size() + " cells predicted, "
				+ (predicted.isEmpty() ? 0 : predicted.get(predicted.size() - 1).step()) + " rounds");
		// The source and prediction are set before the key is pressed, because every later check
		// and the twin pour read them.
		DevAutoTest.press(KeyBindings.DISGUISE);
	}

	/// Every voxel must sit on a tile of the water, every tile must carry a voxel, and the fluid
	/// surface must cover as many cells as were predicted.
	private static void checkShape(net.minecraft.client.Minecraft mc) {
		PlayerForm form = Forms.get(mc.player.getId());
		fr.jallarex.client.disguise.DisguiseShape shape = form != null ? form.disguiseShape() : null;
		fr.jallarex.client.swarm.Swarm swarm = form != null ? form.swarm() : null;
		fr.jallarex.network.Disguise disguise = form != null ? form.disguise() : null;
		// Also fails when the form exists but its disguise is not a fluid.
		if (shape == null || swarm == null || disguise == null || !disguise.isFluid()) {
			DevAutoTest.fail("the player is not becoming water");
			return;
		}
		Set<Integer> tiles = new HashSet<>();
		int without = 0;
		float far = 0;
		for (int k = 0; k < swarm.size; ++k) {
			int t = shape.texelOf[k];
			// A negative texel means the voxel sits on no tile; it is counted, not added.
			if (t < 0) { ++without; continue; }
			tiles.add(t);
			// With patches, every tile in a voxel's patch range counts as carried as well.
			if (shape.patches() != null)
				for (int i = shape.patches().from(k); i < shape.patches().to(k); ++i)
					tiles.add(shape.patches().tile(i));
		}
		// The largest horizontal distance of a carried tile from the skin's origin; it is only
		// logged.
		for (int t : tiles) far = Math.max(far, (float) Math.sqrt(shape.skin.x[t] * shape.skin.x[t] + shape.skin.z[t] * shape.skin.z[t]));
		int cells = form.fluidSurface() != null ? form.fluidSurface().cells.size() : 0;
		DevAutoTest.log(String.format("water shape: %d voxels on %d of %d tiles (%s), %d cells (of %d predicted), reaching %.2f blocks",
				swarm.size, tiles.size(), shape.skin.count, shape.patches() != null ? "split into patches" : "one each", cells, predicted.size(), far));
		if (without > 0) DevAutoTest.fail(without + " voxels have no tile of the water");
		// tiles holds distinct indices, so fewer than skin.count means some tile carries no voxel.
		if (tiles.size() < shape.skin.count) DevAutoTest.fail((shape.skin.count - tiles.size()) + " tiles of the puddle have no voxel");
		// The surface must hold exactly the predicted number of cells; too many fails as well as
		// too few.
		if (cells != predicted.size()) DevAutoTest.fail("the puddle does not cover every predicted cell");
	}

	/// The form must be drawn as a solid block with a fluid surface, and no water may be in the level.
	private static void checkPuddle(net.minecraft.client.Minecraft mc) {
		PlayerForm form = Forms.get(mc.player.getId());
		boolean drawn = form != null && form.isSolidBlock() && form.fluidSurface() != null;
		DevAutoTest.log("water puddle: drawn as water " + drawn);
		if (!drawn) DevAutoTest.fail("the voxels did not become the puddle");
		checkNoWater(mc, "as water");
	}

	/// When merged, the terrain must hold and draw the puddle; otherwise it must do neither.
	private static void checkTerrain(net.minecraft.client.Minecraft mc, boolean merged, String when) {
		PlayerForm form = Forms.get(mc.player.getId());
		boolean held = TerrainOverlay.holds(mc.player.getId());
		boolean drawn = form != null && form.fluidInTerrain();
		DevAutoTest.log(when + ": puddle in the terrain " + held + ", drawn by the terrain " + drawn + ", sections: "
				+ TerrainOverlay.describe(mc.player.getId()));
		if (merged && !held) DevAutoTest.fail(when + ": the puddle was not given to the terrain");
		if (merged && !drawn) DevAutoTest.fail(when + ": the terrain did not take the puddle over");
		if (!merged && (held || drawn)) DevAutoTest.fail(when + ": the puddle was not withdrawn from the terrain");
	}

	/// Fails if the server level holds any fluid around the source.
	private static void checkNoWater(net.minecraft.client.Minecraft mc, String when) {
		net.minecraft.server.level.ServerPlayer server = AutoTestChecks.serverPlayer(mc);
		// With no server player, or before any start, the check passes without logging.
		if (server == null || source == null) return;
		int water = 0;
		// A box 21 by 21 around the source, from 4 below to 2 above; any fluid counts, not only
		// water.
		for (net.minecraft.core.BlockPos pos : net.minecraft.core.BlockPos.betweenClosed(source.offset(-10, -4, -10), source.offset(10, 2, 10)))
			if (!server.level().getFluidState(pos).isEmpty()) ++water;
		DevAutoTest.log(when + ": " + water + " cells of water in the level");
		if (water > 0) DevAutoTest.fail(when + ": water was placed in the level");
	}

	/// Places a real water source on the twin ground.
	private static void pourTwin(net.minecraft.client.Minecraft mc) {
		if (source == null) return;
		net.minecraft.core.BlockPos twin = source.offset(TWIN, 0, 0);
		DevGame.command(mc, "setblock " + twin.getX() + " " + twin.getY() + " " + twin.getZ() + " minecraft:water");
	}

	/// Compares the real spread on the twin ground with the prediction, logging up to five
	/// differences each way, and fails on any. Then the water of the twin ground is cleared.
	private static void checkTwin(net.minecraft.client.Minecraft mc, String where) {
		net.minecraft.server.level.ServerPlayer server = AutoTestChecks.serverPlayer(mc);
		if (server == null || source == null) return;
		net.minecraft.world.level.Level level = server.level();
		net.minecraft.core.BlockPos twin = source.offset(TWIN, 0, 0);
		int wrong = 0;
		Set<net.minecraft.core.BlockPos> cells = new HashSet<>();
		for (fr.jallarex.power.FluidSpread.Cell cell : predicted) {
			net.minecraft.core.BlockPos pos = cell.pos().offset(TWIN, 0, 0);
			cells.add(pos);
			net.minecraft.world.level.material.FluidState real = level.getFluidState(pos);
			// The whole fluid state is compared, so water at the wrong level differs too. wrong
			// counts every difference; only the first five are logged.
			if (!real.equals(cell.state()) && wrong++ < 5)
				DevAutoTest.log("  " + pos.toShortString() + ": predicted " + cell.state() + ", real " + real);
		}
		int extra = 0;
		// Scans the same box the final fill clears; flowing water also counts through isSame.
		for (net.minecraft.core.BlockPos pos : net.minecraft.core.BlockPos.betweenClosed(twin.offset(-10, -4, -10), twin.offset(10, 1, 10)))
			if (level.getFluidState(pos).getType().isSame(net.minecraft.world.level.material.Fluids.WATER) && !cells.contains(pos) && extra++ < 5)
				DevAutoTest.log("  water not predicted at " + pos.toShortString());
		DevAutoTest.log(String.format("water %s: %d cells predicted, %d differ, %d not predicted (real source on the twin ground)", where, predicted.size(), wrong, extra));
		if (wrong > 0 || extra > 0) DevAutoTest.fail("the puddle is not the shape vanilla's water takes (" + where + ")");
		// Clears only water in the scanned box, so the twin ground is ready for the next pour.
		DevGame.command(mc, String.format("fill %d %d %d %d %d %d minecraft:air replace minecraft:water",
				twin.getX() - 10, twin.getY() - 4, twin.getZ() - 10, twin.getX() + 10, twin.getY() + 1, twin.getZ() + 10));
	}
}
