package fr.jallarex.client.gui;

import fr.jallarex.ability.Ability;
import fr.jallarex.ability.AbilitySet;
import fr.jallarex.client.ability.ClientAbilities;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jetbrains.annotations.Nullable;

/** The ability-tree editor. The tree reads top to bottom: a root, the swarm branch, then one
 *  column per depth-2 ability. Toggles whose ancestor chain or prerequisite is off are locked.
 *
 *  Circuit-board routing: each node sits in a column with single-pixel traces linking it to its
 *  parent, depth indents the spine, and child subtrees wrap into extra sub-columns when they do not
 *  fit the window. Deep subtrees start folded; folding never changes what gets applied - the whole
 *  set is sent regardless. */
public final class AbilityTreeScreen extends Screen {

    /** Fold state is client-local and not persisted. */
    private static final Set<Ability> COLLAPSED = EnumSet.noneOf(Ability.class);
    static {
        // Mirrors resetFolds(): every subtree below depth 2 that has children starts folded. The
        // set is static, so folds outlive one screen instance.
        for (var a : Ability.values())
            if (a.depth() > 2 && !a.children().isEmpty()) COLLAPSED.add(a);
    }

    private static final int LINE = 0xFF707070;
    private static final int ROW_HEIGHT = 20;
    /** Compact row height, used when it leaves wider columns than the default one. */
    private static final int SMALL_ROW_HEIGHT = ROW_HEIGHT - 6;
    private static final int ROW_GAP = 2;
    /** Horizontal room between the vertical columns. */
    private static final int COLUMN_GAP = 8;
    /** Column widths are capped and otherwise share the available width evenly. */
    private static final int MAX_COLUMN_WIDTH = 130;
    /** Horizontal indent per depth level, giving each subtree a visible spine. */
    private static final int INDENT = 12;
    private static final int TOGGLE = 12;

    private final @Nullable Screen parent;
    /**
     * Linked maps keep layout order, which is the order refresh() labels nodes and treeWidgets()
     * returns them.
     */
    private final Map<Ability, Button> nodes = new LinkedHashMap<>();
    private final Map<Ability, Button> toggles = new LinkedHashMap<>();
    /**
     * The left edge of each laid-out row. Child spines are read from here, so a parent's entry
     * must exist before its children are placed.
     */
    private final Map<Ability, Integer> rowLeft = new HashMap<>();
    /**
     * Each entry is a fill rectangle {x1, y1, x2, y2} with exclusive right and bottom edges.
     */
    private final List<int[]> lines = new ArrayList<>();
    private AbilitySet edited;
    private boolean skillTree;
    private Button skillTreeButton;

    public AbilityTreeScreen(@Nullable Screen parent) {
        super(Component.translatable("jallarex.screen.abilities.title"));
        this.parent = parent;
        // Edits stay in this set until Apply; Cancel and closing drop them.
        edited = ClientAbilities.rules();
        skillTree = ClientAbilities.skillTreeOn();
    }

    @Override
    protected void init() {
        // init() reruns on every fold toggle and resize, so old buttons, edges and traces are
        // cleared first.
        nodes.clear();
        toggles.clear();
        rowLeft.clear();
        lines.clear();
        int cx = width / 2;
        centeredText(title, 8);
        centeredText(Component.translatable("jallarex.screen.abilities.subtitle").withStyle(ChatFormatting.GRAY), 20);

        int top = 34;
        int bottom = height - 30;

        // Compact rows only when they give wider columns than the default rows; the choice is
        // screen-wide so every row shares one pitch.
        int rowHeight = columnWidth(SMALL_ROW_HEIGHT, top, bottom) > columnWidth(ROW_HEIGHT, top, bottom)
                ? SMALL_ROW_HEIGHT : ROW_HEIGHT;
        int rowP = rowHeight + ROW_GAP;
        int rootWidth = Math.min(160, width - 20);
        var mod = node(Ability.MOD, cx - rootWidth / 2, top, rootWidth, rowHeight);
        var swarm = node(Ability.SWARM, cx - rootWidth / 2, top + rowP, rootWidth, rowHeight);
        vertical(cx, mod.getY() + rowHeight, swarm.getY());

        // Two root rows plus a third of a row for the bus. Example at the default pitch: rowP 22,
        // top 34 gives columnsY 85 and rowsTop 107. perColumn() repeats this formula and must stay
        // in step.
        int columnsY = top + 2 * rowP + rowP / 3;
        int rowsTop = columnsY + rowP;
        int perColumn = perColumn(rowHeight, top, bottom);

        List<Ability> headers = new ArrayList<>();
        List<List<Ability>> shownRows = new ArrayList<>();
        int subColumns = 0;
        for (var primary : Ability.values()) {
            if (primary.depth() != 2) continue;
            List<Ability> shown = new ArrayList<>();
            if (!COLLAPSED.contains(primary)) listUnfolded(primary, shown);
            headers.add(primary);
            shownRows.add(shown);
            // Every depth-2 ability costs at least one sub-column, even folded or childless, so
            // its header has room.
            subColumns += splits(shown.size(), perColumn);
        }
        // Example: width 400 with 3 sub-columns gives (400 - 20 - 16) / 3 = 121, under the 130
        // cap.
        int columnWidth = Math.min(MAX_COLUMN_WIDTH, (width - 20 - (subColumns - 1) * COLUMN_GAP) / subColumns);
        int totalWidth = subColumns * columnWidth + (subColumns - 1) * COLUMN_GAP;
        // Midway between the swarm row and the headers, where the horizontal bus to each header
        // runs.
        int bus = (swarm.getY() + rowHeight + columnsY) / 2;
        vertical(cx, swarm.getY() + rowHeight, bus);

        int startX = cx - totalWidth / 2;
        for (int p = 0; p < headers.size(); p++) {
            List<Ability> shown = shownRows.get(p);
            int splits = splits(shown.size(), perColumn);
            int blockWidth = splits * columnWidth + (splits - 1) * COLUMN_GAP;
            var header = row(headers.get(p), startX, columnsY, blockWidth, rowHeight);
            int hcx = header.getX() + header.getWidth() / 2;
            horizontal(Math.min(cx, hcx), Math.max(cx, hcx), bus);
            vertical(hcx, bus, header.getY());
            for (int i = 0; i < shown.size(); i++) {
                var ability = shown.get(i);
                // Rows fill a sub-column before wrapping. With 5 per column, index 7 lands in
                // sub-column 1, row 2.
                int colX = startX + (i / perColumn) * (columnWidth + COLUMN_GAP);
                int rowY = rowsTop + (i % perColumn) * rowP;
                // Depth 3 gets 12 px, depth 4 gets 24 px.
                int indent = (ability.depth() - 2) * INDENT;
                var node = row(ability, colX + indent, rowY, columnWidth - indent, rowHeight);
                // Never null: the parent is the header or appears earlier, since listUnfolded
                // lists parents before children.
                var parentNode = nodes.get(ability.parent());
                // When the parent is above in the same sub-column, the trace drops from its row
                // along the parent's spine; otherwise it runs down from the top of the sub-column.
                boolean inline = parentNode.getY() < rowY && parentNode.getX() >= colX
                        && parentNode.getX() < colX + columnWidth;
                // Offset 6 is half the toggle cell width. Without an inline parent, the spine sits
                // where the parent's row would be indented in this sub-column.
                int spine = inline ? rowLeft.get(ability.parent()) + 6 : colX + (ability.depth() - 3) * INDENT + 6;
                // Ends one pixel below the row's middle so it meets the horizontal stub.
                vertical(spine, inline ? parentNode.getY() + rowHeight : rowsTop - 2, node.getY() + rowHeight / 2 + 1);
                horizontal(spine, rowLeft.get(ability), node.getY() + rowHeight / 2);
            }
            startX += blockWidth + COLUMN_GAP;
        }

        int by = height - 26;
        // Four buttons with three 4 px gaps (12 px) in between, each at most 100 wide, centred by
        // bx.
        int bw = Math.min(100, (width - 20 - 12) / 4);
        int bx = cx - (4 * bw + 12) / 2;
        skillTreeButton = addRenderableWidget(Button.builder(Component.empty(), b -> {
            skillTree = !skillTree;
            refresh();
        }).bounds(bx, by, bw, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("jallarex.screen.abilities.apply"),
                b -> apply()).bounds(bx + bw + 4, by, bw, 20).build());
        // Replaces the whole edited set; like any edit, it is sent only on Apply.
        addRenderableWidget(Button.builder(Component.translatable("jallarex.screen.abilities.all_on"),
                b -> { edited = AbilitySet.ALL; refresh(); }).bounds(bx + 2 * (bw + 4), by, bw, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"),
                b -> onClose()).bounds(bx + 3 * (bw + 4), by, bw, 20).build());
        // Runs last, once every node and the skill-tree button exist.
        refresh();
    }

    /**
     * Pre-order walk. A folded child is listed, but its descendants are not.
     */
    private static void listUnfolded(Ability ability, List<Ability> out) {
        for (var child : ability.children()) {
            out.add(child);
            if (!COLLAPSED.contains(child)) listUnfolded(child, out);
        }
    }

    private static int perColumn(int rowHeight, int top, int bottom) {
        int rowP = rowHeight + ROW_GAP;
        int rowsTop = top + 2 * rowP + rowP / 3 + rowP;
        // Adding ROW_GAP allows for the last row having no gap after it. At least one row per
        // column.
        return Math.max(1, (bottom - rowsTop + ROW_GAP) / rowP);
    }

    /** The width of one sub-column at a given row height. */
    private int columnWidth(int rowHeight, int top, int bottom) {
        int perColumn = perColumn(rowHeight, top, bottom);
        int subColumns = 0;
        for (var primary : Ability.values()) {
            if (primary.depth() != 2) continue;
            List<Ability> shown = new ArrayList<>();
            if (!COLLAPSED.contains(primary)) listUnfolded(primary, shown);
            subColumns += splits(shown.size(), perColumn);
        }
        return Math.min(MAX_COLUMN_WIDTH, (width - 20 - (subColumns - 1) * COLUMN_GAP) / subColumns);
    }

    private static int splits(int rows, int perColumn) {
        // Ceiling division, at least 1. Example: 11 rows at 5 per column give 3 sub-columns.
        return Math.max(1, (rows + perColumn - 1) / perColumn);
    }

    /** Lays one row out - a toggle cell in front when the ability has children, the node itself
     *  otherwise - and records the row's left edge, which carries the vertical spines under it. */
    private Button row(Ability ability, int x, int y, int w, int h) {
        // Recorded before either branch returns, so leaf rows also carry spines.
        rowLeft.put(ability, x);
        if (ability.children().isEmpty()) return node(ability, x, y, w, h);
        boolean folded = COLLAPSED.contains(ability);
        var toggle = Button.builder(Component.literal(folded ? "+" : "-"), b -> {
            // remove() returns false when the ability was not folded, so this flips the fold.
            if (!COLLAPSED.remove(ability)) COLLAPSED.add(ability);
            // Reruns init() so the columns reflow around the new fold.
            rebuildWidgets();
        }).bounds(x, y, TOGGLE, h).build();
        toggle.setTooltip(Tooltip.create(Component.translatable(folded
                ? "jallarex.screen.abilities.expand" : "jallarex.screen.abilities.collapse",
                Component.translatable(ability.nameKey()))));
        toggles.put(ability, addRenderableWidget(toggle));
        return node(ability, x + TOGGLE + ROW_GAP, y, w - TOGGLE - ROW_GAP, h);
    }

    /** Unfolds the whole tree. */
    public void expandAll() {
        COLLAPSED.clear();
        rebuildWidgets();
    }

    /** Folds every deep subtree, the default view that keeps the overview short. */
    public static void resetFolds() {
        COLLAPSED.clear();
        for (var a : Ability.values())
            if (a.depth() > 2 && !a.children().isEmpty()) COLLAPSED.add(a);
    }

    /** The tree's node and toggle buttons. */
    public List<Button> treeWidgets() {
        // Node buttons first, then toggles, each in layout order.
        var all = new ArrayList<Button>(nodes.values());
        all.addAll(toggles.values());
        return all;
    }

    private void centeredText(Component text, int y) {
        int w = font.width(text);
        addRenderableWidget(new StringWidget(width / 2 - w / 2, y, w, 9, text, font));
    }

    private Button node(Ability ability, int x, int y, int w, int h) {
        var button = Button.builder(Component.empty(), b -> {
            // Flips only this ability; children keep their own state.
            edited = edited.with(ability, !edited.contains(ability));
            refresh();
        }).bounds(x, y, w, h).build();
        nodes.put(ability, button);
        return addRenderableWidget(button);
    }

    private void refresh() {
        if (skillTreeButton != null) {
            skillTreeButton.setMessage(Component.translatable("jallarex.screen.abilities.skill_tree")
                    .append(Component.literal(": "))
                    .append(Component.translatable(skillTree ? "options.on" : "options.off")
                            .withStyle(skillTree ? ChatFormatting.GREEN : ChatFormatting.RED)));
            skillTreeButton.setTooltip(Tooltip.create(Component.translatable("jallarex.screen.abilities.skill_tree.desc")));
        }
        for (var entry : nodes.entrySet()) {
            var on = edited.contains(entry.getKey());
            var blocking = blocking(entry.getKey());
            // Blocked nodes are greyed out, but their on/off state is kept and still sent.
            entry.getValue().active = blocking == null;
            var label = Component.literal(on ? "\u2714 " : "\u2716 ")
                    .withStyle(on ? ChatFormatting.GREEN : ChatFormatting.RED)
                    .append(Component.translatable(entry.getKey().nameKey())
                            .withStyle(on ? ChatFormatting.WHITE : ChatFormatting.GRAY));
            if (COLLAPSED.contains(entry.getKey()) && !entry.getKey().children().isEmpty()) {
                // n[0] counts enabled descendants, n[1] all descendants at every depth, not just
                // direct children.
                int[] n = new int[2];
                countOn(entry.getKey(), n);
                label.append(Component.literal(" " + n[0] + "/" + n[1]).withStyle(ChatFormatting.GRAY));
            }
            entry.getValue().setMessage(label);
            var tip = Component.translatable(entry.getKey().nameKey()).withStyle(ChatFormatting.WHITE)
                    .append(Component.literal("\n"))
                    .append(Component.translatable(entry.getKey().descriptionKey()).withStyle(ChatFormatting.GRAY));
            if (blocking != null)
                tip.append(Component.literal("\n\n"))
                        .append(Component.translatable("jallarex.screen.abilities.needs",
                                Component.translatable(blocking.nameKey())).withStyle(ChatFormatting.GOLD));
            entry.getValue().setTooltip(Tooltip.create(tip));
        }
    }

    /** Counts enabled/total over a collapsed subtree, so a closed node still shows what is inside. */
    private void countOn(Ability parent, int[] n) {
        for (var child : parent.children()) {
            if (edited.contains(child)) n[0]++;
            n[1]++;
            countOn(child, n);
        }
    }

    /** Who, if anyone, keeps this node from mattering: a disabled ancestor, or an unusable
     *  prerequisite of the node or one of its ancestors. */
    private @Nullable Ability blocking(Ability ability) {
        // The first loop checks ancestors only and reports the nearest disabled one.
        for (var a = ability.parent(); a != null; a = a.parent()) {
            if (!edited.contains(a)) return a;
        }
        // The second loop starts at the node itself and checks prerequisites with usable() rather
        // than contains().
        for (var a = ability; a != null; a = a.parent()) {
            var required = a.requires();
            if (required != null && !edited.usable(required)) return required;
        }
        return null;
    }

    private void apply() {
        // Sends the whole set with the skill-tree flag, including folded and locked entries.
        ClientAbilities.sendRules(edited, skillTree);
        onClose();
    }

    @Override public void onClose() { minecraft.gui.setScreen(parent); }

    /**
     * A one-pixel-wide span; endpoint order does not matter.
     */
    private void vertical(int x, int y1, int y2) { lines.add(new int[] {x, Math.min(y1, y2), x + 1, Math.max(y1, y2)}); }

    /**
     * The +1 makes x2 inclusive, matching the one-pixel height.
     */
    private void horizontal(int x1, int x2, int y) { lines.add(new int[] {Math.min(x1, x2), y, Math.max(x1, x2) + 1, y + 1}); }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // Traces are filled after super, so they draw over the widgets.
        for (var l : lines) graphics.fill(l[0], l[1], l[2], l[3], LINE);
    }
}
