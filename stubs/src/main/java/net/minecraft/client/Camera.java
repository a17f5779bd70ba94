// Stand-in for the host class net.minecraft.client.Camera: not rebuilt; only what the mod calls.
package net.minecraft.client;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    // Unit vector from the eyes to where a detached camera is pulled back.
    private Vec3 pullBack = Vec3.ZERO;
    private float eyeHeight;
    private float eyeHeightOld;
    private boolean detached;
    // Degrees: pitch (down positive) and yaw, the entity's, turned round for the front view.
    private float xRot;
    private float yRot;

    public Vec3 position() {
        return position;
    }

    public Entity entity() {
        return entity;
    }

    public boolean isDetached() {
        return detached;
    }

    public float xRot() {
        return xRot;
    }

    public float yRot() {
        return yRot;
    }

    // Each tick the eye height glides halfway toward the entity's.
    public void tick() {
        if (entity == null) return;
        eyeHeightOld = eyeHeight;
        eyeHeight += (entity.getEyeHeight() - eyeHeight) * 0.5F;
    }

    // Places the camera at the entity's eyes, pulled back by the zoom in third person.
    public void alignWithEntity(Entity entity, CameraType type, float partialTick) {
        if (this.entity != entity) eyeHeight = eyeHeightOld = entity.getEyeHeight();
        this.entity = entity;
        this.detached = type != CameraType.FIRST_PERSON;
        boolean front = type == CameraType.THIRD_PERSON_FRONT;
        this.xRot = front ? -entity.getViewXRot(partialTick) : entity.getViewXRot(partialTick);
        this.yRot = entity.getViewYRot(partialTick) + (front ? 180.0F : 0.0F);
        this.setPosition(Mth.lerp(partialTick, entity.xo, entity.getX()),
                Mth.lerp(partialTick, entity.yo, entity.getY()) + Mth.lerp(partialTick, eyeHeightOld, eyeHeight),
                Mth.lerp(partialTick, entity.zo, entity.getZ()));
        if (detached) {
            Vec3 look = entity.getViewVector(partialTick);
            pullBack = type == CameraType.THIRD_PERSON_BACK ? look.scale(-1.0) : look;
            float zoom = this.getMaxZoom(4.0F);
            setPosition(position.add(pullBack.scale(zoom)));
        }
    }

    // How far the camera can be pulled back, up to distance, before a block is in the way.
    protected float getMaxZoom(float distance) {
        // This stub casts one ray from the eye point; the game's Camera casts eight from slightly
        // offset points and keeps the shortest distance.
        Vec3 to = position.add(pullBack.scale(distance));
        HitResult hit = entity.level().clip(new ClipContext(position, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        if (hit.getType() == HitResult.Type.MISS) return distance;
        return (float) Math.max(0.0, hit.getLocation().distanceTo(position) - 0.1);
    }

    protected void setPosition(double x, double y, double z) {
        setPosition(new Vec3(x, y, z));
    }

    protected void setPosition(Vec3 position) {
        this.position = position;
    }
}
