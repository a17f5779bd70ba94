package fr.jallarex.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import org.jetbrains.annotations.Nullable;

/**
 * Holds the pose voxel draws use while an entity is rendered, set and restored around each entity draw.
 */
public final class WorldView {
    @Nullable
    private static PoseStack.Pose rotation;

    private WorldView() {
    }

    /** Clears the pose at the start of a level render. */
    public static void begin(@Nullable PoseStack levelPose) {
        // levelPose is ignored. This only clears a pose left from the previous frame.
        rotation = null;
    }

    /**
     * Installs an entity's pose and returns the previous one, to be handed back to {@link #end}.
     */
    @Nullable
    public static PoseStack.Pose beginEntity(PoseStack.Pose entityPose) {
        // Handing the returned pose to end restores it, so nested entity draws unwind in order.
        PoseStack.Pose saved = rotation;
        rotation = entityPose;
        return saved;
    }

    public static void end(@Nullable PoseStack.Pose saved) {
        rotation = saved;
    }

    /** The current pose, or null when none is set. */
    @Nullable
    static PoseStack.Pose rotation() {
        return rotation;
    }

    /**
     * A fresh stack starting at the current pose, or at identity when none is set.
     */
    static PoseStack newPoseStack() {
        PoseStack stack = new PoseStack();
        if (rotation != null) {
            // Copies the matrices, so changes to the stack leave the shared pose untouched.
            stack.last().pose().set(rotation.pose());
            stack.last().normal().set(rotation.normal());
        }
        return stack;
    }
}
