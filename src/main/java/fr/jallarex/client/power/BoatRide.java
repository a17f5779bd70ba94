package fr.jallarex.client.power;

import fr.jallarex.client.form.Forms;
import fr.jallarex.client.form.PlayerForm;
import fr.jallarex.client.swarm.MorphPhase;
import fr.jallarex.mixin.client.CameraAccess;
import fr.jallarex.power.SwarmBoat;
import fr.jallarex.power.WaterWalk;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.phys.Vec3;

/// Lets the swarm form ride a boat over water: it boards while seated on
/// water, and gets off again when the boat is pushed against a shore.
public final class BoatRide {
    
    /// Ticks of pushing into a shore before getting off.
    private static final int BLOCKED_TICKS = 3;
    /**
     * Set when getting off ashore, and counted down on every call to want.
     */
    private static final int COOLDOWN_TICKS = 20;
    
    private BoatRide() {}
    
    /**
     * State is static, so it is shared for the one local player.
     */
    private static boolean riding;

    /// The latest answer of {@link #wanted}.
    private static boolean asked;
    private static int blocked;

    /// Counts down before boarding is allowed again.
    private static int cooldown;
    
    public static boolean asked() { return asked; }
    
    /// Whether the swarm wants to ride, remembered for {@link #asked}.
    static boolean wanted(LocalPlayer player, boolean swarmForm) { return (asked = want(player, swarmForm)); }

    private static boolean want(LocalPlayer player, boolean swarmForm) {
        // Counts down on every call, even outside the swarm form.
        if (cooldown > 0) cooldown--;
        if (!swarmForm) return false;
        // A boat counts when it is already being ridden or is a swarm boat.
        if ((player.getVehicle() instanceof Boat boat) && (riding || SwarmBoat.isSwarmBoat(boat))) {
            boolean forward = player.input.hasForwardImpulse();
            // Counts consecutive ticks of pushing forward into a collision; any other tick resets
            // it. Three in a row mean getting off.
            blocked = ((boat.horizontalCollision) && forward) ? (blocked + 1) : 0;
            if (blocked < BLOCKED_TICKS) return true;
            getOffAshore(player, boat);
            return false;
        }
        blocked = 0;
        // Boarding needs a swarm seated on water, standing and unblocked,
        // fully blended into its water form.
        PlayerForm form = Forms.get(player.getId());
        return (cooldown == 0) && (WaterWalk.isSeated(player)
        && player.onGround() && !player.horizontalCollision)
            && (form != null) && (form.phase() == MorphPhase.SWARM) && (form.waterBlend() >= 1.0F);
    }

    /// Leaves a boat stuck against a shore: the player is seated back on the
    /// water surface near it, keeping the boat's horizontal speed.
    private static void getOffAshore(LocalPlayer player, Boat boat) {
        blocked = 0;
        cooldown = COOLDOWN_TICKS;
        // Without a surface nearby, the height the boat floats at stands in.
        double surface = WaterWalk.surfaceNear(player.level(), player.getX(), player.getY(), player.getZ(), WaterWalk.BOAT_REACH);
        // The same offset boarded uses to place the boat below the player.
        if (Double.isNaN(surface)) surface = boat.getY() + SwarmBoat.BOAT_BELOW_FEET;
        // The speed is read before stopRiding, while the boat is still the vehicle.
        Vec3 velocity = boat.getDeltaMovement();
        player.stopRiding();
        player.setPos(player.getX(), surface, player.getZ());
        // The old position is synced so the move to the surface is not interpolated.
        player.setOldPosAndRot();
        WaterWalk.seat(player);
        // Only the horizontal speed is kept; vertical motion is zeroed.
        player.setDeltaMovement(velocity.x, 0.0, velocity.z);
        holdCamera(player);
        riding = false;
    }

    /// Takes over the boat the player just mounted when riding was asked:
    /// the boat is placed under the player, facing the body's yaw and moving
    /// with it, and the player's previous position is kept so the view does
    /// not jump.
    public static boolean boarded(LocalPlayer player, Boat boat) {
        if (asked && !riding) {
            riding = true;
            boat.setSilent(true);
            float yaw = player.yBodyRot;
            Vec3 step = new Vec3(player.getX() - player.xo, 0.0, player.getZ() - player.zo);

            // A move of more than one block in a tick is treated as a jump, not speed, and the
            // boat starts still.
            if (step.lengthSqr() > 1.0) {
                step = Vec3.ZERO;
            }

            // Below the player, matching the fallback surface height in getOffAshore.
            boat.setPos(player.getX(), player.getY() - SwarmBoat.BOAT_BELOW_FEET, player.getZ());
            boat.setYRot(yaw);
            boat.setOldPosAndRot();
            boat.setDeltaMovement(step.x, 0.0, step.z);
            WaterWalk.unseat(player);
            // positionRider moves the player. The previous x and z are restored afterwards so
            // interpolation still runs from the old spot, and the old y is set to the new one so
            // there is no vertical glide.
            double inXo = player.xo;
            double inZo = player.zo;
            boat.positionRider(player);
            player.yBodyRotO = yaw;
            player.yBodyRot = yaw;
            player.xo = inXo;
            player.zo = inZo;
            player.yo = player.yOld = player.getY();
            holdCamera(player);
            return true;
        }
        return false;
    }

    /// Riding ends once the player is no longer a passenger.
    public static void afterTick(Minecraft mc) {
        LocalPlayer player = mc.player;
        // With no player, the riding flag is left as it is.
        if (player != null && !player.isPassenger()) {
            riding = false;
        }
    }

    public static boolean riding() { return riding; }

    /// Sets the camera's eye height straight to the player's, so the view
    /// does not glide after a change of seat.
    private static void holdCamera(LocalPlayer player) {
        Camera camera = Minecraft.getInstance().gameRenderer.mainCamera();
        // Only applies when the camera follows this player.
        if (camera.entity() != player) return;
        CameraAccess eyes = (CameraAccess) camera;
        eyes.jallarex$setEyeHeight(player.getEyeHeight());
        eyes.jallarex$setEyeHeightOld(player.getEyeHeight());
    }
}
