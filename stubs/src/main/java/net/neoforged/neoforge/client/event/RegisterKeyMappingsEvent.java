// Stand-in for the host class net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent: not rebuilt; only what the mod calls.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;

public class RegisterKeyMappingsEvent extends net.neoforged.bus.api.Event {
    private final List<KeyMapping.Category> categories = new ArrayList<>();
    private final List<KeyMapping> mappings = new ArrayList<>();

    public void registerCategory(KeyMapping.Category category) { categories.add(category); }
    public void register(KeyMapping mapping) { mappings.add(mapping); }

    // What was registered, for the loader to install.
    public List<KeyMapping.Category> categories() { return categories; }
    public List<KeyMapping> mappings() { return mappings; }
}
