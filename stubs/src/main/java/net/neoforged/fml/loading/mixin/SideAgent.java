// Stand-in for the loader's platform agent: tells Mixin the side (the client dist, where client mixins apply). Not rebuilt.
package net.neoforged.fml.loading.mixin;

import java.util.Collection;
import java.util.List;

import org.spongepowered.asm.launch.platform.IMixinPlatformServiceAgent;
import org.spongepowered.asm.launch.platform.MixinPlatformManager;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.util.IConsumer;

public final class SideAgent implements IMixinPlatformServiceAgent {
    @Override public AcceptResult accept(MixinPlatformManager manager, IContainerHandle handle) { return AcceptResult.REJECTED; }
    @Override public String getPhaseProvider() { return null; }
    @Override public void prepare() {}
    @Override public void initPrimaryContainer() {}
    @Override public void inject() {}
    @Override public void init() {}
    @Override public String getSideName() { return System.getProperty("jallarex.dist", "CLIENT"); }
    @Override public Collection<IContainerHandle> getMixinContainers() { return List.of(); }
    @Override @SuppressWarnings("deprecation") public void wire(MixinEnvironment.Phase phase, IConsumer<MixinEnvironment.Phase> mixinGotoPhase) {}
    @Override public void unwire() {}
}
