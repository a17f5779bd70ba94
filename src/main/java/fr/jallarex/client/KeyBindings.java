package fr.jallarex.client;

import com.mojang.blaze3d.platform.InputConstants;

import fr.jallarex.JallaRex;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

/**
 * Skin Deep's keys. Each is a vanilla {@link KeyMapping} with an in-game conflict context.
 */
public final class KeyBindings {
    /**
     * All five keys share this category, so they are grouped together in the controls screen.
     */
    public static final KeyMapping.Category CATEGORY = new KeyMapping.Category(JallaRex.id("main"));

    /** Toggle the form. */
    public static final KeyMapping TOGGLE_FORM = key("key.jallarex.toggle", 25);
    /** Transfer. */
    public static final KeyMapping TRANSFER = key("key.jallarex.transfer", 13);
    /** Disguise. */
    public static final KeyMapping DISGUISE = key("key.jallarex.disguise", 5);
    /** Climb. */
    public static final KeyMapping CLIMB = key("key.jallarex.climb", 10);
    /** Carry. */
    public static final KeyMapping CARRY = key("key.jallarex.carry", 11);

    /** All keys. */
    public static final List<KeyMapping> ALL = List.of(TOGGLE_FORM, TRANSFER, DISGUISE, CLIMB, CARRY);

    private KeyBindings() {}

    /** The key this binding is currently bound to. */
    public static InputConstants.Key boundKey(KeyMapping mapping) {
        // Returns the current binding, which reflects any rebinding the user made.
        return mapping.getKey();
    }

    private static KeyMapping key(String name, int key) {
        // IN_GAME means the key acts only when no screen is open, and only conflicts with other
        // in-game keys.
        return new KeyMapping(name, KeyConflictContext.IN_GAME, InputConstants.Type.KEYBOARD, key, CATEGORY);
    }
}
