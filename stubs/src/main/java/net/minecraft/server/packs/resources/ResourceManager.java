// Stand-in for the host class net.minecraft.server.packs.resources.ResourceManager: not rebuilt; only what the mod calls.
package net.minecraft.server.packs.resources;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.Identifier;

public class ResourceManager {
    // The loaded resources by location.
    public final Map<Identifier, Resource> resources = new HashMap<>();

    public Optional<Resource> getResource(Identifier location) {
        return Optional.ofNullable(resources.get(location));
    }
}
