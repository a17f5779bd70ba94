// Stand-in for the host class net.minecraft.client.KeyMapping: not rebuilt; only what the mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

public class KeyMapping {
    // Every mapping made, so a key press reaches each mapping bound to that key.
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final KeyConflictContext context;
    private final Category category;
    private final InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, KeyConflictContext context, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.context = context;
        this.category = category;
        this.key = type.getOrCreate(keyCode);
        ALL.add(this);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this(name, null, type, keyCode, category);
    }

    public String getName() {
        return name;
    }

    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : ALL) {
            if (mapping.key == key) mapping.clickCount++;
        }
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        isDown = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    /**
     * This stub gives the key's toString as literal text; the game's KeyMapping gives the key's
     * translated display name.
     */
    public Component getTranslatedKeyMessage() {
        return Component.literal(key.toString());
    }

    public boolean matches(KeyEvent event) {
        return key.getType() == InputConstants.Type.KEYBOARD && key.getValue() == event.key();
    }

    public record Category(Identifier id) {
        public static final Category MOVEMENT = new Category(Identifier.fromNamespaceAndPath("minecraft", "movement"));
        public static final Category GAMEPLAY = new Category(Identifier.fromNamespaceAndPath("minecraft", "gameplay"));
        public static final Category INVENTORY = new Category(Identifier.fromNamespaceAndPath("minecraft", "inventory"));
    }
}
