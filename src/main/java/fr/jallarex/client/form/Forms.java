package fr.jallarex.client.form;

import fr.jallarex.network.PowerState;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * The registry of active {@link PlayerForm}s, keyed by entity id: no entry means
 * normal render. {@link #clear()} drops every form and carried block.
 */
public final class Forms {
    /** Upper bound on one frame's delta, in seconds. */
    private static final float MAX_FRAME_DT = 0.05F;

    /**
     * Keyed by entity id. Besides clear, only tick removes entries: those whose entity is no longer
     * a client player, or whose form is idle.
     */
    private static final Int2ObjectMap<PlayerForm> FORMS = new Int2ObjectOpenHashMap<>();
    private static long lastFrameNanos;
    /** Accumulated frame time, not advancing while the game is paused. */
    private static float clock;

    private Forms() {}

    /**
     * Accumulated render time, advancing only while the game is not paused.
     */
    public static float clock() {
        return clock;
    }

    public static @Nullable PlayerForm get(int entityId) {
        return FORMS.get(entityId);
    }

    /** Records a player's wanted state, creating a form when the state needs one.
     *  A transition that changes the hitbox size refreshes the entity's dimensions. */
    public static void setWanted(int entityId, PowerState state) {
        CarriedBlocks.setWanted(entityId, state.carry());
        PlayerForm form = FORMS.get(entityId);
        if (form == null) {
            // A state that is neither swarm nor transfer creates no form. The carried block above
            // is still recorded.
            if (!state.swarm() && state.transfer() == null) return;
            form = new PlayerForm();
            FORMS.put(entityId, form);
        }
        // Compared before setWanted, because after it wanted() already returns the new state.
        boolean resize = form.wanted().changesSize(state);
        form.setWanted(state);
        var level = Minecraft.getInstance().level;
        var entity = level != null ? level.getEntity(entityId) : null;
        // The state is still recorded when the level or entity is absent; only the dimension
        // refresh is skipped.
        if (resize && entity != null) entity.refreshDimensions();
    }

    /** The last recorded wanted state for a player, or null when the player has
     *  no form. */
    public static @Nullable PowerState stateOf(Player player) {
        PlayerForm form = FORMS.get(player.getId());
        return form != null ? form.wanted() : null;
    }

    /** True while the form hides the player's model. */
    public static boolean hidesModel(Player player) {
        PlayerForm form = FORMS.get(player.getId());
        return form != null && form.hidesModel();
    }

    /**
     * Ticks every registered form whose entity is a client player and which is not
     * idle; all other entries are removed.
     */
    public static void tick(ClientLevel level) {
        ObjectIterator<Int2ObjectMap.Entry<PlayerForm>> it = FORMS.int2ObjectEntrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            Entity entity = level.getEntity(entry.getIntKey());
            // Removing through the iterator keeps the walk over the map valid.
            if (!(entity instanceof AbstractClientPlayer player) || entry.getValue().isIdle()) {
                it.remove();
                continue;
            }
            entry.getValue().tick(player);
        }
    }

    /**
     * Advances {@code clock} by the real-time frame delta (clamped, zero while
     * paused), then runs every registered form's {@code frame} and hands each
     * visible body to {@code draw} with its form.
     */
    public static void frame(ClientLevel level, float partialTick, BiConsumer<AbstractClientPlayer, PlayerForm> draw) {
        long now = Util.getNanos();
        // The first frame after clear has no previous time, so its delta is 0. A 0.2 s hitch
        // counts as only 0.05 s.
        float dt = lastFrameNanos == 0L ? 0.0F : Math.min(MAX_FRAME_DT, (now - lastFrameNanos) / 1e9F);
        lastFrameNanos = now;
        // lastFrameNanos still advances while paused, so the paused time is not added on resume.
        if (Minecraft.getInstance().isPaused()) dt = 0.0F;
        clock += dt;
        var entries = FORMS.int2ObjectEntrySet().iterator();
        while (entries.hasNext()) {
            var entry = entries.next();
            Entity entity = level.getEntity(entry.getIntKey());
            // Entries whose entity is absent are skipped here, not removed.
            if (!(entity instanceof AbstractClientPlayer player)) continue;
            PlayerForm form = entry.getValue();
            form.frame(player, partialTick, dt, clock);
            if (form.isVisible()) draw.accept(player, form);
        }
    }

    /**
     * Passes an explosion position to every registered form of a present player.
     */
    public static void onExplosion(ClientLevel level, double x, double y, double z) {
        for (var entry : FORMS.int2ObjectEntrySet()) {
            Entity entity = level.getEntity(entry.getIntKey());
            if (!(entity instanceof AbstractClientPlayer player)) continue;
            entry.getValue().onExplosion(player, x, y, z);
        }
    }

    public static void clear() {
        FORMS.clear();
        CarriedBlocks.clear();
        // The clock keeps its value; only the frame timer restarts, so the next frame's delta is
        // 0.
        lastFrameNanos = 0L;
    }
}
