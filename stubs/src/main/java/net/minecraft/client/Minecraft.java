// Stand-in for the host class net.minecraft.client.Minecraft: not rebuilt; only what the mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ShaderManager;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.jetbrains.annotations.Nullable;

public class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui();
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    public final GameRenderer gameRenderer = new GameRenderer();
    public final LevelRenderer levelRenderer;
    @Nullable public MultiPlayerGameMode gameMode;
    @Nullable public ClientLevel level;
    @Nullable public LocalPlayer player;
    @Nullable public HitResult hitResult;
    private int rightClickDelay;
    private final Window window;
    private final DeltaTracker deltaTracker = new DeltaTracker();
    private final TextureManager textureManager = new TextureManager();
    private final ModelManager modelManager = new ModelManager();
    private final BlockColors blockColors = new BlockColors();
    private final SoundManager soundManager = new SoundManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final ResourceManager resourceManager = new ResourceManager();
    private final ShaderManager shaderManager = new ShaderManager();
    @Nullable private IntegratedServer singleplayerServer;
    @Nullable private FreshLevel requestedLevel;
    // Opens a requested world (set by the launcher, which holds the integrated server and the connection).
    @Nullable public Consumer<FreshLevel> levelOpener;
    private boolean pause;
    private int fps;
    private boolean running = true;

    public Minecraft(File gameDirectory, Window window) {
        this.gameDirectory = gameDirectory;
        this.window = window;
        this.levelRenderer = new LevelRenderer(entityRenderDispatcher);
        instance = this;
    }

    // Enters a single-player world: its server, the client level and the local player; the title screen closes.
    public void joinWorld(IntegratedServer server, ClientLevel level, LocalPlayer player) {
        gui.setScreen(null);
        this.singleplayerServer = server;
        this.level = level;
        this.player = player;
        this.gameMode = new MultiPlayerGameMode();
        level.addFreshEntity(player);
    }

    // One client tick: the tick events around the key bindings and the level's entities.
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (rightClickDelay > 0) rightClickDelay--;
        if (player != null) hitResult = pick(player);
        if (player != null && gui.screen() == null) {
            while (options.keyInventory.consumeClick()) gui.setScreen(new InventoryScreen(player));
            while (options.keyAttack.consumeClick()) startAttack();
            while (options.keyUse.consumeClick()) startUseItem();
            if (options.keyUse.isDown() && rightClickDelay == 0) startUseItem();
        }
        if (level != null) {
            for (Entity entity : List.copyOf(level.entitiesForRendering())) {
                if (entity.isRemoved()) continue;
                entity.setOldPosAndRot();
                entity.tick();
            }
            gameRenderer.mainCamera().tick();
        }
        gui.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    // One frame: the camera follows the player and the level's entities are submitted.
    public SubmitNodeStorage renderFrame(float partialTick) {
        SubmitNodeStorage collector = new SubmitNodeStorage();
        deltaTracker.partialTick = partialTick;
        if (level != null && player != null) gameRenderer.renderLevel(partialTick, collector);
        gui.render((int) mouseHandler.x(), (int) mouseHandler.y(), partialTick);
        return collector;
    }

    // What the crosshair is on: the nearest entity within 3 blocks, else the block within 4.5 (or a miss).
    private static HitResult pick(LocalPlayer player) {
        HitResult block = player.pick(4.5, 1.0F, false);
        Vec3 eye = player.getEyePosition(1.0F);
        double reach = Math.min(3.0, block.getLocation().distanceTo(eye));
        Vec3 end = eye.add(player.getViewVector(1.0F).scale(reach));
        EntityHitResult nearest = null;
        for (Entity entity : player.level().getEntities(player, new AABB(eye, end).inflate(1.0), e -> !e.isSpectator())) {
            Vec3 at = entity.getBoundingBox().clip(eye, end).orElse(null);
            if (at != null && (nearest == null || eye.distanceToSqr(at) < eye.distanceToSqr(nearest.getLocation()))) {
                nearest = new EntityHitResult(entity, at);
            }
        }
        return nearest != null ? nearest : block;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /**
     * This stub only starts the 4-tick delay that repeats use while the key is held; the game's
     * Minecraft also tries the targeted entity or block and then each hand's item.
     */
    public void startUseItem() {
        if (gameMode == null || player == null || gameMode.isDestroying()) return;
        rightClickDelay = 4;
    }

    // The stand-in has no vanilla attack or block breaking, so no attack ever starts.
    public boolean startAttack() {
        return false;
    }

    // A new single-player world: the launcher's opener builds its integrated server and level, and the client joins it.
    public void createFreshLevel(String levelName, GameType gameType, Difficulty difficulty, boolean allowCommands, boolean flat) {
        requestedLevel = new FreshLevel(levelName, gameType, difficulty, allowCommands, flat);
        if (levelOpener != null) levelOpener.accept(requestedLevel);
    }

    @Nullable public FreshLevel requestedLevel() {
        return requestedLevel;
    }

    public record FreshLevel(String levelName, GameType gameType, Difficulty difficulty, boolean allowCommands, boolean flat) {}

    @Nullable public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    @Nullable public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    /**
     * Always false in this stub, because nothing sets pause, even while the pause screen is open;
     * the game's Minecraft reports true while a single-player game stands paused behind such a
     * screen.
     */
    public boolean isPaused() {
        return pause;
    }

    /**
     * Always 0 in this stub, because nothing sets fps; the game's Minecraft gives the frames it
     * counted over the last second.
     */
    public int getFps() {
        return fps;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public void onTextInputFocusChange(Screen screen, boolean focused) {}

    // The user resizes the window: the screen is laid out again at the new GUI-scaled size.
    public void resizeWindow(int width, int height) {
        window.setSize(width, height);
        gui.resize();
    }

    public Window getWindow() {
        return window;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    // The resources are (re)loaded: the stand-in's only reload listener is the shader manager.
    public void reloadResourcePacks() {
        shaderManager.apply(resourceManager);
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }
}
