package fr.jallarex.client.form;

import fr.jallarex.client.swarm.Swarm;
import fr.jallarex.power.SwarmBoat;
import fr.jallarex.power.WaterWalk;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.vehicle.boat.Boat;

/**
 * The form's time on the water surface: a blend toward 1 while seated on the water or
 * afloat on a boat, the surface height relative to the anchor, the body yaw and the
 * rowing phase.
 */
final class WaterStages {
    /**
     * Eased between 0 and 1. A full change takes 0.6 s.
     */
    private float blend;
    private float surfaceY;
    private float yaw;
    /**
     * Sits 0.08 below the reference height: the anchor when seated, otherwise the surface.
     */
    private float base = -0.08f;
    private final BoatRowing rowing = new BoatRowing();

    /**
     * Anchor coordinates are the owner's world position; the surface height is kept
     * relative to it.
     */
    void update(AbstractClientPlayer player, float partialTick, float dt,
                double anchorX, double anchorY, double anchorZ, float speed) {
        boolean seated = WaterWalk.isSeated(player);
        // Riding the swarm-boat, or a real boat once fully blended in.
        boolean afloat = SwarmBoat.rides(player)
                || player.getVehicle() instanceof Boat && blend >= 1.0f;
        // The surface is looked up only while it can matter. Otherwise it is NaN.
        double surface = seated || afloat || blend > 0.0f
                ? WaterWalk.surfaceNear(player.level(), anchorX, anchorY, anchorZ, WaterWalk.BOAT_REACH)
                : Double.NaN;
        // When no surface is found, the last known height is kept.
        if (!Double.isNaN(surface)) surfaceY = (float)(surface - anchorY);
        // The base follows the last known surface height unless seated.
        base = seated ? -0.08f : surfaceY - 0.08f;

        float goal = (seated || afloat) ? 1.0f : 0.0f;
        yaw = Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot) * Mth.DEG_TO_RAD;
        // With dt 0.05 the blend moves at most about 0.083 per update.
        blend += Mth.clamp(goal - blend, -dt / 0.6f, dt / 0.6f);
        // The surface passed here may be NaN.
        rowing.update(player, blend, speed, dt, anchorX, surface, anchorZ, yaw);
    }

    void fill(Swarm.Motion m) {
        m.water = blend;
        m.waterY = surfaceY;
        m.boatYaw = yaw;
        m.boatBase = base;
        m.rowPhase = rowing.phase();
    }

    float blend() { return blend; }

    float rowPhase() { return rowing.phase(); }

    float surfaceY() { return surfaceY; }
}
