package fr.jallarex.client.render;

import fr.jallarex.power.FluidSpread;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Client-only render overlay of fluid cells drawn in place of the world's blocks.
 *
 * <p>Layers are keyed by their owner. Each layer tracks the sections it covers so that showing or
 * withdrawing it is only reported complete once those sections have been rebuilt and read back.
 */
public final class TerrainOverlay {

    /** A cell the overlay draws: what it draws and which section watch owns it. */
    private record Slot(@Nullable BlockState state, Watch watch) {}

    /** One registered layer: its cells, the watches of the sections they lie in, and its lifecycle. */
    private static final class Entry {
        final List<FluidSpread.Cell> cells;
        final Long2ObjectMap<Watch> watches = new Long2ObjectOpenHashMap<>();
        /** Nanoseconds of the last show or hide call for this layer. */
        long touched;
        /** True while the layer is being withdrawn: its cells draw nothing until its sections rebuild. */
        final boolean hiding;
        /** Nanoseconds the entry was created; a withdrawal older than the hide timeout comes down regardless. */
        final long since;

        Entry(List<FluidSpread.Cell> cells, @Nullable Entry shown, long since) {
            this.cells = cells;
            // An entry built from a shown one is the withdrawal of that layer, so passing the
            // previous entry is what turns a layer into a hiding one.
            this.hiding = shown != null;
            this.since = since;
            touched = since;
            for (FluidSpread.Cell cell : cells) {
                // Cells in the same section share one watch. Each new watch copies from the shown
                // entry's watch on that section whether the section had been rebuilt.
                watches.computeIfAbsent(sectionOf(cell.pos()),
                        section -> new Watch(section, shown != null ? shown.watches.get(section) : null));
            }
        }

        /** Settles every watch it can and reports whether every relevant section has rebuilt. */
        boolean update(long now) {
            boolean settled = true;
            for (Watch watch : watches.values()) {
                // Once set, done is never cleared, so a section that settled stays settled even if
                // later reads are newer than its rebuild.
                if (!watch.done) watch.done = watch.rebuilt(now);
                // A withdrawal only waits on sections that had been rebuilt while the layer was shown.
                if (!watch.done && (!hiding || watch.mayHoldWater)) settled = false;
            }
            return settled;
        }

        /** Marks every section the layer touches for rebuild. */
        void markDirty() {
            for (Watch watch : watches.values()) {
                int x = SectionPos.x(watch.section);
                int y = SectionPos.y(watch.section);
                int z = SectionPos.z(watch.section);
                if (level != null) level.setSectionRangeDirty(x, y, z, x, y, z);
            }
        }

        private static long sectionOf(BlockPos pos) {
            return SectionPos.asLong(SectionPos.blockToSectionCoord(pos.getX()),
                    SectionPos.blockToSectionCoord(pos.getY()), SectionPos.blockToSectionCoord(pos.getZ()));
        }
    }

    /**
     * Tracks one section's rebuild: when its region was last rebuilt and when the overlay was last
     * read from it.
     */
    private static final class Watch {
        final long section;
        /** Whether the section had been rebuilt while the layer this one replaces was shown. */
        final boolean mayHoldWater;
        /**
         * Zero means the section has not been rebuilt since this watch was created; render threads
         * write it through onRegion.
         */
        volatile long regionNanos;
        volatile long readNanos;
        /** Which {@link #frame frame} the last read happened in. */
        volatile int readFrame;
        /**
         * Only written by update on the thread that calls show and hide; render threads never
         * touch it.
         */
        boolean done;

        Watch(long section, @Nullable Watch shown) {
            this.section = section;
            // A section that was never rebuilt while the layer was shown never drew its cells, so
            // a withdrawal need not wait for it.
            this.mayHoldWater = shown != null && shown.regionNanos != 0L;
        }

        void read() {
            readNanos = System.nanoTime();
            readFrame = frame;
        }

        /**
         * With a read at time t, a check at t plus 80 ms fails; one at t plus 100 ms passes only
         * if at least five frame calls have also happened since.
         */
        boolean rebuilt(long now) {
            long read = readNanos;
            long region = regionNanos;
            // The read must postdate the rebuild, and be both old enough and enough frames back.
            return region != 0L && read > region && now - read >= SETTLE_NANOS && frame - readFrame >= SETTLE_FRAMES;
        }
    }

    /** Frames that must pass after a read before the section counts as rebuilt. */
    private static final int SETTLE_FRAMES = 5;
    /** Nanoseconds that must pass after a read before the section counts as rebuilt. */
    private static final long SETTLE_NANOS = 100_000_000L;
    /** A withdrawal older than this comes down regardless of its sections. */
    private static final long HIDE_TIMEOUT_NANOS = 1_500_000_000L;
    /** A layer neither shown nor hidden for this long is dropped. */
    private static final long FORGET_NANOS = 1_000_000_000L;

    /** Counts calls to {@link #frame(ClientLevel)}. */
    private static volatile int frame;

    /** Every live layer by its owner. */
    private static final Int2ObjectMap<Entry> ENTRIES = new Int2ObjectOpenHashMap<>();

    /** Snapshot of the live layers, replaced on each change and read by render threads. */
    private static volatile @Nullable View view;

    /** The level the layers were placed in; a different one means they are stale. */
    private static @Nullable ClientLevel level;

    private TerrainOverlay() {}

    /** The state drawn at the given block, or {@code null} when no layer draws there. */
    public static @Nullable BlockState stateAt(int x, int y, int z) {
        View view = TerrainOverlay.view;
        return view == null ? null : view.stateAt(x, y, z);
    }

    /** Whether the given section holds cells of a live layer. */
    public static boolean coversSection(int x, int y, int z) {
        View view = TerrainOverlay.view;
        return view != null && view.sections.containsKey(SectionPos.asLong(x, y, z));
    }

    /** The given section's region was rebuilt: stamps every watch on it with the current time. */
    public static void onRegion(int x, int y, int z) {
        View view = TerrainOverlay.view;
        if (view == null) return;
        Watch[] watches = view.sections.get(SectionPos.asLong(x, y, z));
        if (watches == null) return;
        long now = System.nanoTime();
        // Stamps the watches of every layer on the section, hiding ones included, so both a
        // showing and a withdrawing layer see the same rebuild.
        for (Watch watch : watches) watch.regionNanos = now;
    }

    /**
     * Shows the cells under the owner, replacing a withdrawal in progress, and reports whether every
     * section the layer covers has rebuilt.
     */
    public static boolean show(int owner, List<FluidSpread.Cell> cells) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return false;
        // Layers placed in another level are stale; clearing also nulls the view so no old cell is
        // drawn here.
        if (mc.level != level) clear();
        level = mc.level;

        Entry entry = ENTRIES.get(owner);
        long now = System.nanoTime();
        // A layer being withdrawn is replaced by a fresh shown entry with new watches, so it must
        // wait for its sections to rebuild again.
        if (entry == null || entry.hiding) {
            entry = new Entry(cells, null, now);
            ENTRIES.put(owner, entry);
            // Publishing comes before marking dirty, so the rebuilt sections read the new snapshot
            // rather than the old one.
            publish();
            entry.markDirty();
        }
        entry.touched = now;
        return entry.update(now);
    }

    /**
     * Withdraws the owner's layer. It comes down once its sections have rebuilt, or once the
     * withdrawal is older than the hide timeout; returns whether it is gone.
     */
    public static boolean hide(int owner) {
        Entry entry = ENTRIES.get(owner);
        if (entry == null) return true;

        long now = System.nanoTime();
        // The first hide swaps in a hiding entry whose cells draw nothing; later calls reuse it
        // and only poll it.
        if (!entry.hiding) {
            entry = new Entry(entry.cells, entry, now);
            ENTRIES.put(owner, entry);
            publish();
            entry.markDirty();
        }
        entry.touched = now;
        // Stays up while unsettled for at most 1.5 seconds from the first hide call; after that it
        // comes down even if sections never rebuilt.
        if (!entry.update(now) && now - entry.since <= HIDE_TIMEOUT_NANOS) return false;

        // Removing the entry drops its watches from the next snapshot, so later reads no longer
        // record against them.
        ENTRIES.remove(owner);
        publish();
        return true;
    }

    /**
     * Whether the owner's shown layer covers {@code pos}'s section and that section has already
     * rebuilt.
     */
    public static boolean drawsCell(int owner, BlockPos pos) {
        Entry entry = ENTRIES.get(owner);
        if (entry == null || entry.hiding) return false;
        Watch watch = entry.watches.get(Entry.sectionOf(pos));
        return watch != null && watch.done;
    }

    /** Whether the layer is held under the owner rather than being withdrawn. */
    public static boolean holds(int owner) {
        Entry entry = ENTRIES.get(owner);
        return entry != null && !entry.hiding;
    }

    /** What a layer holds right now, for tracing a withdrawal that never ends. */
    public static String describe(int owner) {
        Entry entry = ENTRIES.get(owner);
        if (entry == null) return "none";
        StringBuilder out = new StringBuilder(entry.hiding ? "withdrawing" : "shown");
        long now = System.nanoTime();
        for (Watch w : entry.watches.values()) {
            out.append(String.format(" [%d %d %d: built %s, read %s, rebuilt %s]",
                    SectionPos.x(w.section), SectionPos.y(w.section), SectionPos.z(w.section),
                    w.regionNanos != 0L, w.readNanos > w.regionNanos && w.regionNanos != 0L,
                    w.done || w.rebuilt(now)));
        }
        return out.toString();
    }

    /**
     * Advances the frame counter, clears everything when the level changed, and drops layers that
     * have been neither shown nor hidden for longer than the forget timeout.
     */
    public static void frame(@Nullable ClientLevel current) {
        // Counted even with no layers, so frames keep passing for the settle check on every call.
        frame++;
        if (ENTRIES.isEmpty()) return;
        if (current != level) {
            clear();
            return;
        }
        long now = System.nanoTime();
        boolean changed = false;
        var iterator = ENTRIES.values().iterator();
        while (iterator.hasNext()) {
            Entry entry = iterator.next();
            // A layer not shown or hidden within one second is dropped.
            if (now - entry.touched <= FORGET_NANOS) continue;
            iterator.remove();
            // A shown layer still draws its cells, so its sections are rebuilt without it; a
            // hiding one already draws nothing.
            if (!entry.hiding) entry.markDirty();
            changed = true;
        }
        if (changed) publish();
    }

    /** Drops every layer and forgets the level they were placed in. */
    public static void clear() {
        ENTRIES.clear();
        view = null;
        level = null;
    }

    /** Rebuilds and publishes the immutable snapshot readers sample. */
    private static void publish() {
        if (ENTRIES.isEmpty()) {
            view = null;
            return;
        }
        view = new View(ENTRIES.values());
    }

    /** The drawn set, flattened so a read is one map lookup and a bounds check. */
    private static final class View {
        final Long2ObjectMap<Slot> cells = new Long2ObjectOpenHashMap<>();
        final Long2ObjectMap<Watch[]> sections = new Long2ObjectOpenHashMap<>();
        /**
         * Bounds start inverted, so a view with no cells rejects every position at the bounds
         * check.
         */
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;

        View(Iterable<Entry> entries) {
            Long2ObjectMap<List<Watch>> bySection = new Long2ObjectOpenHashMap<>();
            for (Entry entry : entries) {
                for (Watch watch : entry.watches.values()) {
                    bySection.computeIfAbsent(watch.section, section -> new ArrayList<>()).add(watch);
                }
                // Visible cells draw their state; hiding ones stay registered (their reads are tracked)
                // but draw nothing.
                for (FluidSpread.Cell cell : entry.cells) {
                    BlockPos pos = cell.pos();
                    Watch watch = entry.watches.get(Entry.sectionOf(pos));
                    // When two layers hold the same block, the one iterated later overwrites the
                    // earlier slot.
                    cells.put(pos.asLong(), new Slot(entry.hiding ? null : cell.state().createLegacyBlock(), watch));
                    minX = Math.min(minX, pos.getX()); maxX = Math.max(maxX, pos.getX());
                    minY = Math.min(minY, pos.getY()); maxY = Math.max(maxY, pos.getY());
                    minZ = Math.min(minZ, pos.getZ()); maxZ = Math.max(maxZ, pos.getZ());
                }
            }
            for (var section : bySection.long2ObjectEntrySet()) {
                sections.put(section.getLongKey(), section.getValue().toArray(new Watch[0]));
            }
        }

        /** The state drawn at the given block, or {@code null} when no layer draws there. */
        @Nullable BlockState stateAt(int x, int y, int z) {
            // Most lookups fall outside every layer, and the box check skips the hash lookup for
            // them.
            if (x < minX || x > maxX || y < minY || y > maxY || z < minZ || z > maxZ) return null;
            Slot slot = cells.get(BlockPos.asLong(x, y, z));
            if (slot == null) return null;
            // Record the read so the section's rebuild can be confirmed.
            slot.watch.read();
            return slot.state;
        }
    }
}
