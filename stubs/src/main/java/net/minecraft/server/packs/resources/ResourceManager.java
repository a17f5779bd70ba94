// Stand-in for the host class net.minecraft.server.packs.resources.ResourceManager: not rebuilt; only what the mod calls.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.Identifier;

public class ResourceManager {
    // The loaded resources by location.
    public final Map<Identifier, Resource> resources = new HashMap<>();

    // Else the packs: assets/<namespace>/<path> in the jars and folders on the class path (the game's and the mods').
    public Optional<Resource> getResource(Identifier location) {
        Resource loaded = resources.get(location);
        if (loaded != null) return Optional.of(loaded);
        // Only the system class loader is searched.
        URL url = ClassLoader.getSystemResource("assets/" + location.getNamespace() + "/" + location.getPath());
        return url == null ? Optional.empty() : Optional.of(new Resource(url::openStream));
    }
}
