// Stand-in for NeoForge's loader and the game's launch: not rebuilt. It finds the @Mod class of neoforge.mods.toml,
// constructs it with a mod bus, posts the registration and setup events, shows the title screen; a world created there
// (Minecraft.createFreshLevel) opens as a single-player world (an integrated server with a flat level, a client level
// and the local player, joined by a loopback that encodes and decodes every payload with its stream codec and carries
// the commands and the player's moves to the server, and the server's moves, texts and entities to the client). The
// game loop: server tick, client tick, frame.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.mojang.blaze3d.platform.Window;
import com.mojang.logging.LogUtils;
import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.util.Util;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.slf4j.Logger;

public final class StandInGame {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String MOD_ANNOTATION = "Lnet/neoforged/fml/common/Mod;";
    private static final Pattern MOD_ID = Pattern.compile("^\\s*modId\\s*=\\s*\"([^\"]+)\"", Pattern.MULTILINE);
    // The flat world: bedrock, two dirt, grass on top, spread around the spawn.
    private static final int FLAT_RADIUS = 24;
    public static final int SURFACE_Y = -60;

    public final IEventBus modBus = BusBuilder.builder().build();
    public final String modId;
    public final Object mod;
    public final Map<Identifier, PayloadRegistrar.Registration<?>> payloads;
    public final RegisterKeyMappingsEvent keys = new RegisterKeyMappingsEvent();
    public final Minecraft minecraft;
    // The single-player world, once one is open (Minecraft.createFreshLevel).
    public IntegratedServer server;
    public ServerLevel serverLevel;
    public ClientLevel clientLevel;
    public ServerPlayer serverPlayer;
    public LocalPlayer player;
    // What the players without a client of their own were sent, decoded.
    public final Map<ServerPlayer, List<CustomPacketPayload>> received = new HashMap<>();
    // What the local client sent to the server, decoded, in order.
    public final List<CustomPacketPayload> sent = new ArrayList<>();
    // The last frame's submits.
    public SubmitNodeStorage lastFrame = new SubmitNodeStorage();
    private final Deque<Runnable> toServer = new ArrayDeque<>();
    private final Deque<Runnable> toClient = new ArrayDeque<>();
    private long nextTick;
    private EntityMirror mirror;
    // The server's moves of the player sent to his client, and the last his client took: a move of the client sent
    // before it took the last one is stale, and the server ignores it, as the game does until a teleport is confirmed.
    private int teleportsSent, teleportsTaken;
    private int sentLevels;
    private final Path gameDir;

    private StandInGame(Path gameDir) throws Exception {
        this.gameDir = gameDir;
        FMLEnvironment.setDist(Dist.CLIENT);
        // A new run: the listeners of an earlier start in this JVM are not kept.
        NeoForge.EVENT_BUS = BusBuilder.builder().build();
        // The client exists before any mod is constructed.
        minecraft = new Minecraft(gameDir.toFile(), new Window(1L, 854, 480));
        URL toml = Objects.requireNonNull(ClassLoader.getSystemResource("META-INF/neoforge.mods.toml"), "no neoforge.mods.toml");
        String text;
        try (InputStream in = toml.openStream()) {
            text = new String(in.readAllBytes());
        }
        // Only the first modId of the file is read, and one mod is loaded; NeoForge loads every
        // mod the file lists.
        Matcher m = MOD_ID.matcher(text);
        if (!m.find()) throw new IllegalStateException("no modId in " + toml);
        modId = m.group(1);
        Class<?> modClass = Class.forName(findModClass(toml, modId));
        // Only a constructor taking the mod bus is tried; NeoForge also accepts mod constructors
        // that take the ModContainer or the Dist, in any order, or no argument at all.
        mod = modClass.getConstructor(IEventBus.class).newInstance(modBus);

        // Only these three events reach the mod bus, in this order; NeoForge also posts others
        // there, such as FMLCommonSetupEvent before client setup.
        RegisterPayloadHandlersEvent payloadEvent = new RegisterPayloadHandlersEvent();
        modBus.post(payloadEvent);
        payloads = payloadEvent.registrations();
        modBus.post(keys);
        modBus.post(new FMLClientSetupEvent());
        // Once the mods are set up, the client loads its resources and shows the title screen.
        minecraft.reloadResourcePacks();
        minecraft.levelOpener = this::openWorld;
        minecraft.gui.setScreen(new TitleScreen());

        PacketDistributor.setSink(this::sendToPlayer);
        ClientPacketDistributor.setSink(payload -> {
            CustomPacketPayload copy = roundTrip(payload);
            sent.add(copy);
            toServer.add(() -> handle(copy, serverPlayer));
        });
    }

    // A new world (Minecraft.createFreshLevel): an integrated server with a flat level, the player on it and his client.
    private void openWorld(Minecraft.FreshLevel request) {
        Path worldDir = gameDir.resolve("saves").resolve(request.levelName());
        try {
            Files.createDirectories(worldDir);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        server = new IntegratedServer(worldDir);
        serverLevel = new ServerLevel(server, Level.OVERWORLD);
        server.addLevel(serverLevel);
        clientLevel = new ClientLevel(Level.OVERWORLD);
        flat(serverLevel);
        flat(clientLevel);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));

        serverPlayer = new ServerPlayer(serverLevel, "Dev");
        server.setSingleplayerOwner(serverPlayer.nameAndId());
        // With cheats the owner may run every command.
        if (request.allowCommands()) serverPlayer.setPermissions(PermissionSet.OWNER);
        serverPlayer.setGameMode(request.gameType());
        ClientPacketListener connection = new ClientPacketListener();
        player = new LocalPlayer(clientLevel, "Dev", connection);
        // The same player on both sides: one entity id, one UUID, the same abilities.
        player.setId(serverPlayer.getId());
        player.setUUID(serverPlayer.getUUID());
        player.getAbilities().instabuild = serverPlayer.getAbilities().instabuild;
        player.getAbilities().mayfly = serverPlayer.getAbilities().mayfly;
        // A command crosses the connection and runs at the server's next tick; what the player is told is logged.
        connection.toServer = command -> toServer.add(() -> {
            CommandSourceStack source = source(serverPlayer);
            server.getCommands().performPrefixedCommand(source, command);
            source.failures.forEach(message -> LOGGER.info("/{}: {}", command, message.getString()));
        });
        for (PayloadRegistrar.Registration<?> registration : payloads.values()) {
            connection.channels.add(registration.type());
            serverPlayer.connection.addChannel(registration.type().id());
        }
        serverPlayer.setPos(0.5, SURFACE_Y, 0.5);
        player.setPos(0.5, SURFACE_Y, 0.5);
        serverLevel.addFreshEntity(serverPlayer);
        server.getPlayerList().add(serverPlayer);
        minecraft.joinWorld(server, clientLevel, player);
        // Block changes and moves of the player made on the server reach the client at its next tick.
        serverLevel.blockUpdates = (pos, state) -> toClient.add(() -> clientLevel.setBlock(pos, state, 3));
        // So do the other entities, their riders and damage, the explosions and the time (EntityMirror).
        mirror = new EntityMirror(serverLevel, clientLevel, player, toClient::add);
        serverPlayer.connection.moves = moved -> {
            Vec3 at = moved.position();
            float yRot = moved.getYRot(), xRot = moved.getXRot();
            int teleport = ++teleportsSent;
            toClient.add(() -> {
                player.setPos(at);
                player.setYRot(yRot);
                player.setXRot(xRot);
                teleportsTaken = teleport;
            });
        };
        // What the server tells him on the action bar reaches his client's action bar.
        serverPlayer.connection.overlayMessages = message -> toClient.add(() -> player.sendOverlayMessage(message));
        // So do his abilities when the server changes them, and his levels (tick), as the game's packets carry them.
        serverPlayer.connection.abilities = changed -> {
            Abilities sent = changed.getAbilities();
            boolean flying = sent.flying, mayfly = sent.mayfly, instabuild = sent.instabuild, invulnerable = sent.invulnerable;
            float speed = sent.getFlyingSpeed();
            toClient.add(() -> {
                Abilities own = player.getAbilities();
                own.flying = flying;
                own.mayfly = mayfly;
                own.instabuild = instabuild;
                own.invulnerable = invulnerable;
                own.setFlyingSpeed(speed);
            });
        };
    }

    /** Starts the mod: the client shows its title screen, no world is open yet. */
    public static StandInGame title(Path gameDir) throws Exception {
        return new StandInGame(gameDir);
    }

    /** Starts the mod and, from the title screen, creates a new flat survival world named "Test" under {@code gameDir}. */
    public static StandInGame start(Path gameDir) throws Exception {
        StandInGame game = title(gameDir);
        game.createTestWorld();
        return game;
    }

    private void createTestWorld() {
        minecraft.createFreshLevel("Test", GameType.SURVIVAL, Difficulty.NORMAL, false, true);
    }

    /** A further player on the server, with the mod on his client; what he is sent lands in {@link #received}. */
    public ServerPlayer join(String name) {
        ServerPlayer other = new ServerPlayer(serverLevel, name);
        for (PayloadRegistrar.Registration<?> registration : payloads.values()) {
            other.connection.addChannel(registration.type().id());
        }
        other.setPos(2.5, SURFACE_Y, 0.5);
        received.put(other, new ArrayList<>());
        serverLevel.addFreshEntity(other);
        server.getPlayerList().add(other);
        // Both players are near each other, so each starts tracking the other.
        for (ServerPlayer watcher : server.getPlayerList().getPlayers()) {
            if (watcher != other) {
                NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(watcher, other));
                NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(other, watcher));
            }
        }
        return other;
    }

    /** A player leaves the server; for the local player the client logs out too. */
    public void logout(ServerPlayer leaving) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(leaving));
        server.getPlayerList().remove(leaving);
        leaving.discard();
        if (leaving == serverPlayer) NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
    }

    /** The local player types a command: it runs on the server as him at once; the source keeps what he was told. */
    public CommandSourceStack command(String command) {
        // The command runs here at once, on the caller's thread; in the game a typed command
        // crosses the connection and runs at the server's tick, as connection.toServer does for
        // the client's own sends.
        player.connection.sentCommands.add(command);
        CommandSourceStack source = source(serverPlayer);
        server.getCommands().performPrefixedCommand(source, command);
        return source;
    }

    /** What the client of a further player sends: it crosses the loopback and is handled at the next server tick. */
    public void send(ServerPlayer from, CustomPacketPayload payload) {
        CustomPacketPayload copy = roundTrip(payload);
        toServer.add(() -> handle(copy, from));
    }

    public CommandSourceStack source(ServerPlayer who) {
        return new CommandSourceStack(server, who.level(), who, who.permissions());
    }

    /** One game tick: the server, then the client, then a frame. */
    public void tick() {
        // A tick lasts 50 ms of game time: the loop skips the wait for it rather than sleeping.
        long now = Util.getNanos();
        if (nextTick > now) Util.skipNanos(nextTick - now);
        nextTick = Util.getNanos() + 50_000_000L;
        // Server and client share this one thread and run in turn; the game's integrated server
        // ticks on a thread of its own.
        drain(toServer);
        if (server != null) {
            server.tickServer();
            mirror.sync();
            int levels = serverPlayer.experienceLevel;
            if (levels != sentLevels) {
                sentLevels = levels;
                toClient.add(() -> player.experienceLevel = levels);
            }
        }
        drain(toClient);
        minecraft.tick();
        if (server != null) sendMove();
        lastFrame = minecraft.renderFrame(1.0F);
    }

    // After the client's tick, his place, look, footing and crouch go to the server, taken at its next tick, as the
    // game's move and input packets carry them.
    private void sendMove() {
        Vec3 at = player.position();
        float yRot = player.getYRot(), xRot = player.getXRot();
        boolean onGround = player.onGround(), shift = player.isShiftKeyDown();
        int taken = teleportsTaken;
        // A move is queued after every client tick; the game's LocalPlayer sends one only when
        // place or look changed, or every 20 ticks as a reminder.
        toServer.add(() -> {
            if (taken != teleportsSent) return;
            serverPlayer.setPos(at);
            serverPlayer.setYRot(yRot);
            serverPlayer.setXRot(xRot);
            serverPlayer.setOnGround(onGround);
            serverPlayer.setShiftKeyDown(shift);
        });
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) tick();
    }

    /** The game loop: ticks until the game is stopped, at most {@code maxTicks} (a safety net); the ticks run. */
    public int run(int maxTicks) {
        int ticks = 0;
        while (minecraft.isRunning() && ticks < maxTicks) {
            tick();
            ticks++;
        }
        return ticks;
    }

    private static void drain(Deque<Runnable> queue) {
        for (int n = queue.size(); n > 0; n--) queue.poll().run();
    }

    private void sendToPlayer(ServerPlayer target, CustomPacketPayload payload) {
        CustomPacketPayload copy = roundTrip(payload);
        if (target == serverPlayer) {
            toClient.add(() -> handle(copy, player));
        } else {
            received.computeIfAbsent(target, p -> new ArrayList<>()).add(copy);
        }
    }

    private void handle(CustomPacketPayload payload, Player receiver) {
        IPayloadContext context = () -> receiver;
        payloads.get(payload.type().id()).handle(payload, context);
    }

    // Every payload crosses the connection as bytes, written and read back with its registered codec.
    @SuppressWarnings("unchecked")
    private CustomPacketPayload roundTrip(CustomPacketPayload payload) {
        PayloadRegistrar.Registration<?> registration = payloads.get(payload.type().id());
        if (registration == null) throw new IllegalStateException("Unregistered payload " + payload.type().id());
        StreamCodec<? super RegistryFriendlyByteBuf, CustomPacketPayload> codec =
                (StreamCodec<? super RegistryFriendlyByteBuf, CustomPacketPayload>) registration.codec();
        // The game's RegistryFriendlyByteBuf is built with a RegistryAccess, which codecs of
        // registry entries use; here the buffer alone is given.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, payload);
        return codec.decode(buf);
    }

    private static void flat(Level level) {
        BlockState[] layers = {Blocks.BEDROCK.defaultBlockState(), Blocks.DIRT.defaultBlockState(),
                Blocks.DIRT.defaultBlockState(), Blocks.GRASS_BLOCK.defaultBlockState()};
        // Only a 48 by 48 square around the spawn gets blocks, x and z from -24 to 23; the game's
        // flat world fills every chunk it loads.
        for (int x = -FLAT_RADIUS; x < FLAT_RADIUS; x++) {
            for (int z = -FLAT_RADIUS; z < FLAT_RADIUS; z++) {
                for (int y = 0; y < layers.length; y++) {
                    level.setBlock(new BlockPos(x, Level.MIN_Y + y, z), layers[y], 3);
                }
            }
        }
    }

    // The class in the mod's file (the jar or folder holding its neoforge.mods.toml) annotated @Mod(modId).
    private static String findModClass(URL toml, String modId) throws Exception {
        URI uri = toml.toURI();
        FileSystem jar = null;
        Path root;
        if ("jar".equals(uri.getScheme())) {
            jar = FileSystems.newFileSystem(uri, Map.of());
            root = jar.getPath("/");
        } else {
            root = Path.of(uri).getParent().getParent();
        }
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String name = modClassName(Files.readAllBytes(file), modId);
                if (name != null) return name;
            }
        } finally {
            if (jar != null) jar.close();
        }
        throw new IllegalStateException("No @Mod(\"" + modId + "\") class next to " + toml);
    }

    private static String modClassName(byte[] bytes, String modId) throws IOException {
        String[] found = new String[1];
        ClassReader reader = new ClassReader(bytes);
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (!MOD_ANNOTATION.equals(descriptor)) return null;
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(String name, Object value) {
                        if ("value".equals(name) && modId.equals(value)) found[0] = reader.getClassName().replace('/', '.');
                    }
                };
            }
        }, ClassReader.SKIP_CODE);
        return found[0];
    }

    /**
     * The start: the mod in the stand-in game from the title screen. When a mod creates a world itself at the first
     * tick, the game runs until it is stopped (a million ticks at most); else the user creates a flat world and it
     * runs a few ticks. Then what the mod registered.
     */
    public static void main(String[] args) throws Exception {
        Path gameDir = Files.createTempDirectory("jallarex-run");
        StandInGame game = title(gameDir);
        game.tick();
        if (game.server != null) {
            game.run(1_000_000);
        } else {
            game.createTestWorld();
            game.run(args.length > 0 ? Integer.parseInt(args[0]) : 20);
        }
        System.out.println("Started mod " + game.modId + " (" + game.mod.getClass().getName() + ") in " + gameDir);
        System.out.println("Payload types: " + game.payloads.keySet());
        System.out.println("Key category: " + game.keys.categories() + ", keys: "
                + game.keys.mappings().stream().map(k -> k.getName()).toList());
        System.out.println("Commands: " + game.server.getCommands().getDispatcher().getRoot().getChildren().stream()
                .map(c -> "/" + c.getName()).toList());
        System.out.println("Ticks run: " + game.serverLevel.getGameTime());
    }
}
