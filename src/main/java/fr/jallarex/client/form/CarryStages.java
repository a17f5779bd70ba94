package fr.jallarex.client.form;

import fr.jallarex.client.disguise.BlockSkin;
import fr.jallarex.client.disguise.FluidSkin;
import fr.jallarex.client.swarm.BlockSwarm;
import fr.jallarex.network.CarriedBlock;
import fr.jallarex.power.BlockLift;
import fr.jallarex.power.WaterLift;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * One carried block on the client, as a {@link BlockSwarm}: held while the
 * block is still at its origin, carried along with the player once it is
 * gone, then settled at the target (solid) or poured there (water).
 *
 * <p>All of it driven by {@link #frame}'s elapsed-time step.
 */
public final class CarryStages {

	private enum Stage {
		/** Block still in place at its origin. */
		HELD,
		/** Origin changed: the swarm has lifted off and follows the player. */
		CARRIED,
		/** Placed or poured at the target. */
		SETTLING,
		DONE
	}

	private Stage stage = Stage.HELD;
	private CarriedBlock carry;
	private boolean dropped;
	@Nullable private BlockSwarm swarm;

	/** Carry glide-follow: local position, eased toward the aim each frame. */
	private float homeX;
	private float homeY;
	private float homeZ;
	private boolean homeSet;

	@Nullable private BlockPos target;
	@Nullable private BlockState targetState;
	/** When the expected state was first seen (handoff window). */
	private float seenTime = -1.0F;
	private int seenFrames;
	/** When formation first completed - the settle timeout's clock, in render time. */
	private float settledTime = -1.0F;
	/** When the settle began, in render time. */
	private float settleTime;
	private int light;

	CarryStages(CarriedBlock carry) {
		this.carry = carry;
	}

	/** The carry's serial; {@link CarriedBlocks} replaces a carry on a new one. */
	int serial() {
		return carry.serial();
	}

	/** An update from the server; null marks the carry dropped. */
	void want(@Nullable CarriedBlock wanted) {
		if (wanted == null) {
			this.dropped = true;
		} else {
			this.carry = wanted;
		}
	}

	/** The swarm to draw, or null once done or while held water. */
	@Nullable
	public BlockSwarm swarm() {
		// Held water is not drawn while the carry is still at its origin.
		if (stage == Stage.DONE || (stage == Stage.HELD && carry.isWater())) {
			return null;
		}
		return swarm;
	}

	/** Packed block and sky light at the swarm, updated each frame. */
	public int light() {
		return light;
	}

	/** Whether the swarm has formed at its settle target. */
	boolean settled() {
		return stage == Stage.SETTLING && swarm != null && swarm.settled();
	}

	boolean done() {
		return stage == Stage.DONE;
	}

	/**
	 * One frame: create the swarm if needed, advance the stage, then step
	 * the swarm. {@code time} = the render clock.
	 */
	void frame(@Nullable Player player, ClientLevel level, float partialTick, float time, float dt) {
		// Built on the first frame because the skin needs the level.
		if (swarm == null) {
			BlockPos origin = carry.origin();
			BlockSkin skin = carry.isWater()
					? FluidSkin.ofWater(level, origin, carry.cells(), 2400)
					: BlockSkin.whole(carry.state(), origin, level);
			swarm = new BlockSwarm(skin,
					origin.getX() + 0.5, origin.getY() + 0.5, origin.getZ() + 0.5,
					carry.isWater() ? carry.amount() : 0);
		}

		switch (stage) {
			case HELD -> {
				// Block still at the origin: hold. A drop ends the carry.
				if (level.getBlockState(carry.origin()).equals(carry.state())) {
					if (dropped) {
						stage = Stage.DONE;
					}
					// A flicker back to the original state restarts the handoff count.
					seenTime = -1.0F;
					seenFrames = 0;
					break;
				}
				// Solids lift only once the origin has changed for a while;
				// water lifts at once.
				if (carry.isWater() || handedOver(time)) {
					swarm.release(time);
					stage = Stage.CARRIED;
				}
			}
			case CARRIED -> {
				if (carry.target() == null && !dropped) {
					// Still carried: glide toward the player's carry point.
					if (player != null && carry.isWater()) {
						Vec3 point = BlockLift.homePoint(player, carry.distance(),
								swarm.waterRadius() + 0.3F, partialTick);
						glideHome(point.x, point.y, point.z, dt);
					} else if (player != null) {
						BlockPos cell = BlockLift.homeCell(player, carry.distance(), partialTick);
						glideHome(cell.getX() + 0.5, cell.getY() + 0.5, cell.getZ() + 0.5, dt);
					}
					break;
				}
				// Placed at the target, or dropped back at the origin.
				settle(level, carry.target() != null ? carry.target() : carry.origin(), time);
			}
			case SETTLING -> {
				if (swarm.isWater()) {
					// Water ends once melted, or after a timeout.
					if (!swarm.melted() && !(time - settleTime > WATER_TIMEOUT)) {
						break;
					}
					stage = Stage.DONE;
					break;
				}
				if (swarm.settled()) {
					// Set only the first time the swarm is seen settled.
					if (settledTime < 0.0F) {
						settledTime = time;
					}
					// Only the block type is compared, not the full state.
					if (targetState != null && level.getBlockState(target).getBlock() == targetState.getBlock()) {
						// The real block is there: hand off once seen long enough.
						if (handedOver(time)) {
							stage = Stage.DONE;
						}
						break;
					}
					// No real block in time: give up on it.
					if (time - settledTime > SETTLED_TIMEOUT) {
						stage = Stage.DONE;
					}
				}
			}
			case DONE -> { }
		}

		if (stage == Stage.DONE) {
			return;
		}

		if (stage == Stage.CARRIED) {
			swarm.pushHome(time, homeX, homeY, homeZ);
		}

		swarm.step(time, dt);

		splash(level);

		// Light is sampled at the swarm's eased home, not at its reference point.
		BlockPos refPos = BlockPos.containing(swarm.refX + homeX, swarm.refY + homeY, swarm.refZ + homeZ);
		light = lightAt(level, refPos);

	}

	/** A sparse splash for every fourth particle that just merged. */
	private void splash(ClientLevel level) {
		for (int i = 0; i < swarm.justMergedCount(); i++) {
			int k = swarm.justMerged(i);

			// Picks by particle index, not by merge order.
			if (k % 4 != 0) {
				continue;
			}

			level.addParticle(ParticleTypes.SPLASH, swarm.refX + swarm.px[k], swarm.refY + swarm.py[k], swarm.refZ + swarm.pz[k], 0.0, 0.1, 0.0);
		}
	}

	/** Ease the carry home toward the given world point. */
	private void glideHome(double worldX, double worldY, double worldZ, float dt) {
		float x = (float) (worldX - swarm.refX);
		float y = (float) (worldY - swarm.refY);
		float z = (float) (worldZ - swarm.refZ);
		// The first glide starts from the swarm's reference point, at zero offset.
		if (!homeSet) {
			homeX = 0;
			homeY = 0;
			homeZ = 0;
			homeSet = true;
		}
		// At dt 0.05, f = 1 - e^-0.8, about 0.55 of the gap per frame.
		float f = 1.0F - (float) Math.exp(-dt * 16.0F);
		homeX += (x - homeX) * f;
		homeY += (y - homeY) * f;
		homeZ += (z - homeZ) * f;
	}

	private void settle(ClientLevel level, BlockPos at, float time) {
		target = at;
		settleTime = time;
		// Water pours into the cells it would fill, or at least the target cell.
		if (carry.isWater()) {
			List<BlockPos> cells = WaterLift.pourCells(level, at, carry.amount());
			if (cells.isEmpty()) {
				cells = List.of(at);
			}
			// Flat x,y,z triples, relative to the swarm's reference point.
			float[] centers = new float[cells.size() * 3];
			for (int i = 0; i < cells.size(); i++) {
				centers[i * 3] = (float) (cells.get(i).getX() + 0.5 - swarm.refX);
				centers[i * 3 + 1] = (float) (cells.get(i).getY() + 0.5 - swarm.refY);
				centers[i * 3 + 2] = (float) (cells.get(i).getZ() + 0.5 - swarm.refZ);
			}
			swarm.pour(time, centers);
			stage = Stage.SETTLING;
			return;
		}
		// The returned state is both the settle skin and what the handoff check compares.
		targetState = BlockLift.setState(level, at, carry.state());
		homeX = (float) (at.getX() + 0.5 - swarm.refX);
		homeY = (float) (at.getY() + 0.5 - swarm.refY);
		homeZ = (float) (at.getZ() + 0.5 - swarm.refZ);
		swarm.settle(time, homeX, homeY, homeZ, BlockSkin.whole(targetState, at, level));
		stage = Stage.SETTLING;
		seenTime = -1.0F;
		seenFrames = 0;
	}

	/** Seen this many frames spanning at least this long before it counts. */
	private static final int HANDOVER_FRAMES = 5;
	private static final float HANDOVER_TIME = 0.12F;
	/** Settled + no real block this long: the dust is abandoned. */
	private static final float SETTLED_TIMEOUT = 3.0F;
	/** A water carry drains at most this long. */
	private static final float WATER_TIMEOUT = 5.0F;

	/**
	 * Sustained presence rather than a single sighting: true once seen for
	 * enough frames over enough time.
	 */
	private boolean handedOver(float time) {
		if (seenTime < 0.0F) {
			seenTime = time;
		}
		// The frame count is always incremented. At 60 fps, five frames span about 0.07 s, so the
		// 0.12 s also matters; both must hold.
		return ++seenFrames >= HANDOVER_FRAMES && (time - seenTime) >= HANDOVER_TIME;
	}

	/** Packed block+sky light at {@code pos}. */
	private static int lightAt(ClientLevel level, BlockPos pos) {
		int block = level.getBrightness(LightLayer.BLOCK, pos);
		int sky = level.getBrightness(LightLayer.SKY, pos);
		// Block light goes in bits 4-7 and sky light in bits 20-23, the packed-light layout
		// Minecraft renders with.
		return (block << 4) | (sky << 20);
	}
}
