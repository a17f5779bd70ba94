package fr.jallarex;

import net.minecraft.resources.Identifier;

/// Root of the mod: holds its namespace and builds identifiers under it.
public final class JallaRex {

    public static final String MOD_ID = "jallarex";

    private JallaRex() {}

    /**
     * Builds an identifier in the mod's namespace, e.g. id("cube") gives jallarex:cube.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }
}
