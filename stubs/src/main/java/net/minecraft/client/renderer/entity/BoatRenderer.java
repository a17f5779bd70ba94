// Stand-in for the host class net.minecraft.client.renderer.entity.BoatRenderer: not rebuilt; only what the mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.BoatRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.vehicle.boat.Boat;

// A boat is drawn as one box the size of its hitbox, textured from textures/entity/boat/ID.png.
public class BoatRenderer extends EntityRenderer<Boat, BoatRenderState> {
    @Override
    public BoatRenderState createRenderState() {
        return new BoatRenderState();
    }

    @Override
    public void submit(BoatRenderState state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(state.entityType);
        submitBox(state, pose, collector, Identifier.fromNamespaceAndPath(id.getNamespace(), "textures/entity/boat/" + id.getPath() + ".png"));
    }
}
