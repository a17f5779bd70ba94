package fr.jallarex.client.gui;

import fr.jallarex.ability.Ability;
import fr.jallarex.ability.SkillTree;
import fr.jallarex.client.ability.ClientAbilities;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

import org.jetbrains.annotations.Nullable;

/**
 * Skill tree screen: a dark pixel-art dialog with one tab per branch and a glowing void field
 * behind the tree.
 *
 * <p>Press and hold the right mouse button on an affordable node to charge it with experience;
 * only when the charge completes is the skill bought. Releasing early drains the charge back.
 */
public final class SkillTreeScreen extends Screen {

    static final int BLACK = 0xFF000000;
    static final int PANEL = 0xFF17171E;        // dialog background
    static final int PANEL_LIGHT = 0xFF4C4C5E;  // top edge: catches the light
    static final int PANEL_DARK = 0xFF08080B;   // bottom edge: shadow
    static final int TAB_IDLE = 0xFF0F0F14;
    static final int SEPARATOR = 0xFF2A2A36;
    static final int TEXT = 0xFFE8E8EC;
    static final int TEXT_DIM = 0xFF9696A4;
    static final int GOLD = 0xFFFFCF5A;         // owned
    static final int XP_GREEN = 0xFF80FF20;     // readable experience green on the dark theme
    static final int RED = 0xFFFF6060;
    static final int ORANGE = 0xFFFFAA44;

    /**
     * Node size in pixels. The literal 11 offsets used for node centres are its half and must
     * change with it.
     */
    private static final int NODE = 22;
    private static final int TAB_W = 26;
    private static final int TAB_H = 24;
    private static final int HEADER = 20;
    private static final int FOOTER = 20;
    /** The pixel of the void field; the field snaps to this grid. */
    static final int CELL = 6;

    /** Grid position (column, row) of every node, per branch. */
    private static final Map<SkillTree.Branch, Map<Ability, float[]>> LAYOUT = new EnumMap<>(SkillTree.Branch.class);

    /** Remember the last tab between opens. */
    private static SkillTree.Branch lastBranch = SkillTree.Branch.FORMS;

    @Nullable
    private final Screen parent;

    private static void place(SkillTree.Branch branch, Ability skill, float column, float row) {
        // LinkedHashMap keeps placement order. That order drives drawing order and which node
        // skillAt() finds first.
        LAYOUT.computeIfAbsent(branch, b -> new LinkedHashMap<>()).put(skill, new float[] {column, row});
    }

    static {
        place(SkillTree.Branch.FORMS, Ability.SWARM, 0, 2);
        place(SkillTree.Branch.FORMS, Ability.CUBE, 1, 0);
        place(SkillTree.Branch.FORMS, Ability.BLOCK, 1, 1);
        place(SkillTree.Branch.FORMS, Ability.WATER_SOURCE, 1, 2);
        place(SkillTree.Branch.FORMS, Ability.BOAT, 1, 3);
        place(SkillTree.Branch.FORMS, Ability.WINGS, 1, 4);
        place(SkillTree.Branch.FORMS, Ability.ASCENSION, 2, 4);
        place(SkillTree.Branch.MOB, Ability.SWARM, 0, 1.5f);
        place(SkillTree.Branch.MOB, Ability.MOB, 1, 1.5f);
        place(SkillTree.Branch.MOB, Ability.MOB_SPEED, 2, 0);
        place(SkillTree.Branch.MOB, Ability.MOB_SWIM, 2, 1);
        place(SkillTree.Branch.MOB, Ability.MOB_CLIMB, 2, 2);
        place(SkillTree.Branch.MOB, Ability.MOB_RESIST, 2, 3);
        place(SkillTree.Branch.MOB, Ability.MOB_DISGUISE, 3, 0.5f);
        place(SkillTree.Branch.MOB, Ability.MOB_FLIGHT, 3, 1.5f);
        place(SkillTree.Branch.MOB, Ability.MOB_SPECIAL, 3, 2.5f);
        place(SkillTree.Branch.MOVEMENT, Ability.SWARM, 0, 1);
        place(SkillTree.Branch.MOVEMENT, Ability.SQUEEZE, 1, 0);
        place(SkillTree.Branch.MOVEMENT, Ability.CLIMB, 1, 1);
        place(SkillTree.Branch.MOVEMENT, Ability.TRANSFER, 1, 2);
        place(SkillTree.Branch.WORLD, Ability.SWARM, 0, 1);
        place(SkillTree.Branch.WORLD, Ability.CARRY_BLOCK, 1, 0);
        place(SkillTree.Branch.WORLD, Ability.CARRY_WATER, 1, 1);
        place(SkillTree.Branch.WORLD, Ability.SMOTHER, 1, 2);
        place(SkillTree.Branch.PROTECTION, Ability.SWARM, 0, 1);
        place(SkillTree.Branch.PROTECTION, Ability.FALLS, 1, 0);
        place(SkillTree.Branch.PROTECTION, Ability.PROJECTILES, 1, 1);
        place(SkillTree.Branch.PROTECTION, Ability.EXPLOSIONS, 1, 2);
        // Skills of a branch not placed above go into one extra column after the last.
        for (SkillTree.Branch branch : SkillTree.Branch.values()) {
            // Every branch needs at least one place() call above. Without one, get() returns null
            // here and the class fails to initialise.
            Map<Ability, float[]> grid = LAYOUT.get(branch);
            float column = 0;
            for (float[] at : grid.values()) {
                column = Math.max(column, at[0]);
            }
            int row = 0;
            for (Ability skill : branch.skills()) {
                if (!grid.containsKey(skill)) {
                    // Unplaced skills stack from row 0 in the column after the widest placed one.
                    // In WORLD the widest is column 1, so extras land at (2, 0), (2, 1), and so
                    // on.
                    place(branch, skill, column + 1, row++);
                }
            }
        }
    }

    /** What the viewer knows about a node. */
    private enum State {
        OWNED,          // bought: gold, stands out
        BUYABLE,        // can be bought now: green, invites the click
        TOO_EXPENSIVE,  // could be bought but not enough experience yet
        LOCKED,         // a prerequisite is not bought yet
        DISABLED        // turned off by the rules
    }

    /** A particle: either an orb homing onto a node or a free burst particle. */
    private static final class Bit {
        float x, y, vx, vy, age, life;
        int color;
        int size;
        @Nullable Ability target;     // null: free burst particle
        float x0, y0, bx, by;         // homing only: start and random sideways bow
    }

    private SkillTree.Branch branch = lastBranch;
    private final Map<Ability, int[]> positions = new LinkedHashMap<>();
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    private int areaX;
    private int areaY;
    private int areaW;
    private int areaH;
    private int columnStep;
    private int levelX;
    private int levelY;

    @Nullable
    private Ability hovered;
    @Nullable
    private SkillTree.Branch hoveredTab;
    /** Last clicked node: its description stays in the footer when the cursor leaves. */
    @Nullable
    private Ability selected;

    // Charging an upgrade: hold right mouse on a buyable node until the charge fills.
    @Nullable
    private Ability holding;
    private float hold;           // 0 to 1
    /** Charge being drained back to empty after a release. */
    @Nullable
    private Ability draining;
    private float drain;
    /** Bought and waiting for the server's sync; counted as owned meanwhile. */
    @Nullable
    private Ability pending;
    private long pendingSince;
    /** Skills version when the purchase was sent: a change means it took, so stop waiting. */
    private int pendingVersion;
    @Nullable
    private Ability flashed;
    private float flash;
    @Nullable
    private Ability shaken;
    private float shake;
    @Nullable
    private Ability ringed;
    private float ring = 1f;      // 1 is finished, bought-node confirmation ring
    private float soundTimer;
    private float orbTimer;
    private final List<Bit> bits = new ArrayList<>();
    private final Random random = new Random();

    private long lastFrame;
    private float time;

    /** Test seam: a node held as if the cursor were on it. */
    @Nullable
    private Ability forcedHover;

    public SkillTreeScreen(@Nullable Screen parent) {
        super(Component.translatable("jallarex.skills.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // The panel is at most 340 x 232 and shrinks with the window.
        panelW = Math.min(width - 16, 340);
        panelH = Math.min(height - TAB_H - 12, 232);
        panelX = (width - panelW) / 2;
        // The panel sits 12 px below centre to leave room for the tabs sticking out above it.
        panelY = (height - panelH) / 2 + 12;
        areaX = panelX + 6;
        areaY = panelY + HEADER + 2;
        areaW = panelW - 12;
        areaH = panelH - HEADER - FOOTER - 6;
        layOut();
    }

    private void layOut() {
        positions.clear();
        Map<Ability, float[]> grid = LAYOUT.get(branch);
        float columns = 0;
        float rows = 0;
        for (float[] at : grid.values()) {
            columns = Math.max(columns, at[0]);
            rows = Math.max(rows, at[1]);
        }
        // Column spacing is the area width shared among the column gaps, clamped to 44..80 px.
        // With areaW 328 and 3 columns: (328 - 24 - 22) / 3 = 94, clamped to 80. A branch whose
        // nodes all sit in column 0 gets step 0 and never divides by zero.
        columnStep = columns == 0 ? 0 : Mth.clamp((int) ((areaW - 24 - NODE) / columns), 44, 80);
        // Row spacing works the same way, clamped to 28..36 px. With areaH 186 and 4 rows: (186 -
        // 8 - 22) / 4 = 39, clamped to 36.
        int rowStep = rows == 0 ? 0 : Mth.clamp((int) ((areaH - 8 - NODE) / rows), 28, 36);
        int treeW = (int) (columns * columnStep) + NODE;
        int treeH = (int) (rows * rowStep) + NODE;
        int x0 = areaX + (areaW - treeW) / 2;
        int y0 = areaY + (areaH - treeH) / 2;
        for (Map.Entry<Ability, float[]> entry : grid.entrySet()) {
            float[] at = entry.getValue();
            positions.put(entry.getKey(), new int[] {x0 + Math.round(at[0] * columnStep),
                    y0 + Math.round(at[1] * rowStep)});
        }
    }

    private void show(SkillTree.Branch newBranch) {
        // Clicking the current tab neither resets anything nor plays the page sound.
        if (newBranch == branch) {
            return;
        }
        branch = newBranch;
        // Stored statically so the next open of the screen starts on this tab.
        lastBranch = newBranch;
        // Positions change with the tab, so a charge or selection from the old tab is dropped.
        holding = null;
        draining = null;
        selected = null;
        layOut();
        sound(SoundEvents.BOOK_PAGE_TURN, 1f, 0.8f);
    }

    /** Owned skills, counting a completed purchase whose sync has not arrived yet. */
    private Set<Ability> owned() {
        // A fresh set each call: adding the pending skill never touches the set from
        // ClientAbilities.
        Set<Ability> owned = EnumSet.noneOf(Ability.class);
        owned.addAll(ClientAbilities.owned());
        if (pending != null) {
            owned.add(pending);
        }
        return owned;
    }

    private int level() {
        // Without a player the level is 0, so any skill with a cost above 0 reads as too
        // expensive.
        return minecraft.player != null ? minecraft.player.experienceLevel : 0;
    }

    private State state(Ability skill, Set<Ability> owned) {
        // Ownership is checked first, so an owned skill never reads as disabled or locked, even if
        // the rules now forbid it.
        if (owned.contains(skill)) {
            return State.OWNED;
        } else if (!ClientAbilities.allowedByRules(skill)) {
            return State.DISABLED;
        } else if (SkillTree.missing(skill, owned) != null) {
            return State.LOCKED;
        } else {
            return SkillTree.cost(skill, owned) <= level() ? State.BUYABLE : State.TOO_EXPENSIVE;
        }
    }

    /** Whether right-click purchases are possible at all here. */
    private boolean buying() {
        return ClientAbilities.skillTreeApplies(minecraft.player);
    }

    private boolean pressed(double x, double y, int button) {
        // Only the right button is handled. Other buttons fall through to the Screen.
        if (button != 1) {
            return false;
        }
        for (SkillTree.Branch tab : SkillTree.Branch.values()) {
            if (inTab(tab, x, y)) {
                show(tab);
                return true;
            }
        }
        // forcedHover wins over the cursor, so tests can press without a real mouse position.
        Ability skill = forcedHover != null ? forcedHover : skillAt(x, y);
        if (skill == null) {
            return false;
        }
        selected = skill;
        // A buyable node starts charging, picking up a charge that is still draining.
        State state = state(skill, owned());
        // No new charge starts while a purchase still waits for the server's sync, so the same
        // experience cannot be spent twice.
        if (state == State.BUYABLE && buying() && pending == null) {
            holding = skill;
            // Re-pressing a node that is still draining resumes from the drained level instead of
            // restarting at 0.
            hold = draining == skill ? drain : 0;
            draining = null;
            soundTimer = 0;
        } else if (state != State.OWNED) {
            // Too poor, locked or disabled: the node shakes.
            shaken = skill;
            shake = 0.3f;
            sound(SoundEvents.NOTE_BLOCK_BASS.value(), 0.7f, 0.6f);
        }
        // Any node hit consumes the click, including an owned node, which only becomes selected.
        return true;
    }

    private void released(int button) {
        if (button == 1 && holding != null) {
            letGo();
            return;
        }
    }

    /** Cancel the charge. Nothing has been paid yet; the charge drains back visibly. */
    private void letGo() {
        draining = holding;
        drain = hold;
        holding = null;
        hold = 0;
    }

    @Nullable
    private Ability skillAt(double x, double y) {
        for (Map.Entry<Ability, int[]> entry : positions.entrySet()) {
            int[] at = entry.getValue();
            // Hit boxes are half-open: the pixel at x + NODE belongs to the next node.
            if (x >= at[0] && x < at[0] + NODE && y >= at[1] && y < at[1] + NODE) {
                return entry.getKey();
            }
        }
        return null;
    }

    private int tabX(SkillTree.Branch tab) {
        // Tabs step 28 px while TAB_W is 26, leaving a 2 px gap between them.
        return panelX + 6 + tab.ordinal() * 28;
    }

    private boolean inTab(SkillTree.Branch tab, double x, double y) {
        int tx = tabX(tab);
        return x >= tx && x < tx + TAB_W
                && y >= panelY - TAB_H + 2 && y < panelY;
    }

    // -------------------------------------------------------------------------------- update

    private void update(int mouseX, int mouseY) {
        long now = Util.getMillis();
        // The first frame gets dt 0. Later frames are capped at 0.1 s, so a stalled frame cannot
        // jump the charge, the orb stream or the particles forward in one step.
        float dt = lastFrame == 0 ? 0 : Mth.clamp((now - lastFrame) / 1000f, 0, 0.1f);
        lastFrame = now;
        time += dt;

        // A purchase is pending until the skills version moves. If it has not moved, the
        // server's confirmation has not arrived: keep waiting, but never forever.
        if (pending != null && (ClientAbilities.skillsVersion() != pendingVersion
                || now - pendingSince > 3000L)) {
            pending = null;
        }

        hovered = forcedHover != null ? forcedHover : skillAt(mouseX, mouseY);
        hoveredTab = null;
        for (SkillTree.Branch tab : SkillTree.Branch.values()) {
            if (inTab(tab, mouseX, mouseY)) {
                // Tabs never overlap, so at most one matches.
                hoveredTab = tab;
            }
        }

        // Charge the hovered node while held.
        if (holding != null) {
            // The charge only advances while the cursor stays on the held node and it is still
            // buyable. Moving off, or losing the level, lets go immediately.
            if (hovered == holding && state(holding, owned()) == State.BUYABLE) {
                // At steady frames a full charge takes 1.1 s.
                hold += dt / 1.1f;
                // Rising blips while charging.
                soundTimer -= dt;
                if (soundTimer <= 0) {
                    // The blip interval shrinks from 0.17 s to 0.05 s and the pitch rises from
                    // 0.55 to 1.65 as the charge fills.
                    soundTimer = Mth.lerp(hold, 0.17f, 0.05f);
                    sound(SoundEvents.EXPERIENCE_ORB_PICKUP,
                            0.55f + hold * 1.1f + random.nextFloat() * 0.1f, 0.25f);
                }
                // Orbs of the player's xp stream from the level readout to the node; the flow
                // accelerates with the charge.
                orbTimer -= dt * Mth.lerp(hold, 18f, 70f);
                // A while loop rather than an if, so a long frame launches every orb it owes. At
                // the 0.1 s cap and the top rate that is up to 7 orbs in one frame.
                while (orbTimer <= 0) {
                    orbTimer += 1f;
                    launchOrb(holding);
                }
                if (hold >= 1f) {
                    // bought() clears holding, so the drain step below does not treat the finished
                    // charge as abandoned.
                    bought(holding, now);
                }
            } else {
                letGo();
            }
        }
        // Drain an abandoned charge.
        if (draining != null) {
            // Draining runs at 3 per second: a full charge empties in about a third of a second.
            drain -= dt * 3f;
            if (drain <= 0) {
                draining = null;
            }
        }
        flash = Math.max(0, flash - dt);
        shake = Math.max(0, shake - dt);
        ring = Math.min(1f, ring + dt / 0.5f);

        // Particles: free burst ones fall with gravity, orbs home onto their node.
        Iterator<Bit> it = bits.iterator();
        while (it.hasNext()) {
            Bit bit = it.next();
            bit.age += dt;
            if (bit.age >= bit.life) {
                it.remove();
            } else if (bit.target != null) {
                int[] at = positions.get(bit.target);
                // An orb whose node is not on the current tab has nowhere to fly and is dropped.
                if (at == null) {
                    it.remove();
                    continue;
                }
                float t = bit.age / bit.life;
                // Smoothstep: the orb leaves and arrives slowly and moves fastest mid-flight.
                float ease = t * t * (3 - 2 * t);
                float tx = at[0] + 11;
                float ty = at[1] + 11;
                // 4t(1 - t) is 0 at both ends and 1 at t = 0.5. The sideways bow therefore peaks
                // halfway without moving the start or end point. 11 is half of NODE, the node's
                // centre.
                bit.x = Mth.lerp(ease, bit.x0, tx) + bit.bx * 4 * t * (1 - t);
                bit.y = Mth.lerp(ease, bit.y0, ty) + bit.by * 4 * t * (1 - t);
            } else {
                // pow(0.04, dt) keeps 4% of the speed per second whatever the frame rate. Gravity
                // then adds 160 px/s² downward, screen y growing down.
                float drag = (float) Math.pow(0.04, dt);
                bit.vx *= drag;
                bit.vy = bit.vy * drag + 160f * dt;
                bit.x += bit.vx * dt;
                bit.y += bit.vy * dt;
            }
        }
    }

    /** The charge completed: send the purchase and wait for the server's sync. */
    private void bought(Ability skill, long now) {
        ClientAbilities.buy(skill);
        pending = skill;
        pendingSince = now;
        // The version is read right after sending. Any later change ends the wait in update(), as
        // does a 3 s timeout.
        pendingVersion = ClientAbilities.skillsVersion();
        holding = null;
        hold = 0;
        flashed = skill;
        flash = 0.35f;
        ringed = skill;
        ring = 0;
        sound(SoundEvents.PLAYER_LEVELUP, 1.1f, 0.6f);
        burst(skill);
    }

    /** A drop of the player's experience detaching from the level readout. */
    private void launchOrb(Ability skill) {
        Bit bit = new Bit();
        bit.target = skill;
        bit.x0 = levelX + random.nextFloat() * 8f - 4f;
        bit.y0 = levelY + random.nextFloat() * 4f - 2f;
        bit.x = bit.x0;
        bit.y = bit.y0;
        bit.bx = (random.nextFloat() - 0.5f) * 60f;
        bit.by = (random.nextFloat() - 0.2f) * 50f;
        // Orbs fly for 0.36..0.54 s, and one in four is 3 px instead of 2.
        bit.life = 0.45f * (0.8f + random.nextFloat() * 0.4f);
        // Experience-orb greens.
        int[] greens = {XP_GREEN, 0xFFC6FF6E, 0xFF52D11A, 0xFFE8FF9A};
        bit.color = greens[random.nextInt(greens.length)];
        bit.size = random.nextInt(4) == 0 ? 3 : 2;
        bits.add(bit);
    }

    /** A green-gold burst around the node just bought. */
    private void burst(Ability skill) {
        int[] at = positions.get(skill);
        if (at == null) {
            return;
        }
        int[] colors = {GOLD, 0xFFFFF2C0, 0xFFFFFFFF, XP_GREEN, 0xFFE0A030};
        for (int i = 0; i < 34; i++) {
            Bit bit = new Bit();
            double angle = random.nextDouble() * Math.PI * 2;
            float speed = 110f * (0.35f + random.nextFloat() * 0.65f);
            // Bursts start within ±6.6 px of the centre, at 38.5..110 px/s with a 40 px/s upward
            // kick, and live 0.54..0.9 s.
            bit.x = at[0] + 11 + (random.nextFloat() - 0.5f) * NODE * 0.6f;
            bit.y = at[1] + 11 + (random.nextFloat() - 0.5f) * NODE * 0.6f;
            bit.vx = (float) Math.cos(angle) * speed;
            bit.vy = (float) Math.sin(angle) * speed - 40f;
            bit.life = 0.9f * (0.6f + random.nextFloat() * 0.4f);
            bit.color = colors[random.nextInt(colors.length)];
            bit.size = 2 + random.nextInt(2);
            bits.add(bit);
        }
    }

    private void sound(SoundEvent event, float pitch, float volume) {
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(event, pitch, volume));
    }

    // -------------------------------------------------------------------------------- render

    private void draw(Canvas canvas, int mouseX, int mouseY) {
        update(mouseX, mouseY);
        Set<Ability> owned = owned();

        // Inactive tabs go first so the panel covers their lower edge. The active tab is drawn
        // after the panel so it can overlap it.
        for (SkillTree.Branch tab : SkillTree.Branch.values()) {
            if (tab != branch) {
                drawTab(canvas, tab, false, owned);
            }
        }
        drawPanel(canvas);
        drawTab(canvas, branch, true, owned);
        drawField(canvas);
        drawLinks(canvas, owned);
        for (Map.Entry<Ability, int[]> entry : positions.entrySet()) {
            drawNode(canvas, entry.getKey(), entry.getValue(), owned);
        }
        canvas.raise();
        // State decoration over every node: locks and bans on top of the neighbouring lines,
        // and the charge on top of the node it belongs to.
        for (Map.Entry<Ability, int[]> entry : positions.entrySet()) {
            drawNodeOverlay(canvas, entry.getKey(), entry.getValue(), owned);
        }
        drawRing(canvas);
        drawHeader(canvas);
        drawFooter(canvas, owned);
        for (SkillTree.Branch tab : SkillTree.Branch.values()) {
            drawTabBadge(canvas, tab, owned);
        }

        // Particles; free ones fade out as they age.
        for (Bit bit : bits) {
            // Orbs stay opaque. Free particles fade with the square of their age, slowly at first.
            float fade = bit.target != null
                    ? 1f
                    : 1f - (bit.age / bit.life) * (bit.age / bit.life);
            int x = Math.round(bit.x);
            int y = Math.round(bit.y);
            canvas.fill(x, y, x + bit.size, y + bit.size, alpha(bit.color, fade));
        }

        // Tooltip floats above everything.
        canvas.raise();
        // The skill box needs the hovered node on this tab; it reads its position.
        if (hovered != null && positions.containsKey(hovered)) {
            drawSkillBox(canvas, hovered, owned);
        } else if (hoveredTab != null) {
            drawTabBox(canvas, hoveredTab, owned, mouseX, mouseY);
        }
        canvas.end();
    }

    private void drawPanel(Canvas canvas) {
        int x = panelX;
        int y = panelY;
        int w = panelW;
        int h = panelH;
        // Drop shadow on the menu background.
        canvas.fill(x + 3, y + 3, x + w + 3, y + h + 3, 0x70000000);
        canvas.frame(x, y, w, h, BLACK);
        canvas.fill(x + 1, y + 1, x + w - 1, y + h - 1, PANEL);
        // Raised bevel: light top and left, dark bottom and right.
        bevel(canvas, x + 1, y + 1, w - 2, h - 2, PANEL_LIGHT, PANEL_DARK);
        // Header and footer rules.
        canvas.fill(x + 4, y + HEADER, x + w - 4, y + HEADER + 1, SEPARATOR);
        canvas.frame(areaX - 1, areaY - 1, areaW + 2, areaH + 2, PANEL_DARK);
        canvas.fill(x + 4, y + h - FOOTER - 1, x + w - 4, y + h - FOOTER, SEPARATOR);
    }

    /** Raised 1px bevel: {@code light} on the top and left edge, {@code dark} on the
        bottom and right edge. */
    static void bevel(Canvas canvas, int x, int y, int w, int h, int light, int dark) {
        // The top edge stops one pixel short, so the top-right corner goes to the dark edge. The
        // bottom-left corner pixel is left to the fill.
        canvas.fill(x, y, x + w - 1, y + 1, light);
        canvas.fill(x, y + 1, x + 1, y + h - 1, light);
        canvas.fill(x + 1, y + h - 1, x + w, y + h, dark);
        canvas.fill(x + w - 1, y, x + w, y + h - 1, dark);
    }

    /** Pixelated void background of the tree area. */
    private void drawField(Canvas canvas) {
        voxelField(canvas, areaX, areaY, areaW, areaH, time);
    }

    /** The tree field as a square lattice: one cell per {@link #CELL}, a sparse hash picks which
        cells glow and for how strong, so the void reads as dull pixels with rare bright ones. */
    static void voxelField(Canvas canvas, int areaX, int areaY, int areaW, int areaH, float time) {
        canvas.clip(areaX, areaY, areaX + areaW, areaY + areaH);
        canvas.fill(areaX, areaY, areaX + areaW, areaY + areaH, 0xFF0F0F15);

        int[] shades = {0xFF0F0F15, 0xFF121219, 0xFF14141C, 0xFF16161F};
        for (int cy = 0; cy * CELL < areaH; cy++) {
            for (int cx = 0; cx * CELL < areaW; cx++) {
                // A fixed integer hash of the cell coordinates, wrapping on overflow. Each cell
                // keeps the same shade and glow phase on every frame.
                int hash = cx * 73856093 ^ cy * 19349663;
                hash ^= hash >>> 13;
                hash *= 0x5bd1e995;
                hash ^= hash >>> 15;
                int color = shades[hash & 3];
                // One cell in 32 is eligible: most of the field is dull, glows are rare.
                if (((hash >>> 8) & 31) == 0) {
                    float phase = ((hash >>> 16) & 255) / 255f * 6.283f;
                    // The eighth power of the positive half of a sine stays near 0 most of the
                    // time and flashes briefly near its peak. One cycle lasts about 9 s.
                    float glow = (float) Math.pow(Math.max(0, Math.sin(time * 0.7f + phase)), 8);
                    color = mix(color, 0xFF2C2C52, glow);
                }
                // Cells in the base shade are skipped because the background fill already painted
                // them.
                if (color != shades[0]) {
                    int x = areaX + cx * CELL;
                    int y = areaY + cy * CELL;
                    // Cells are CELL - 1 wide. The 1 px gap left in the background colour draws
                    // the lattice lines.
                    canvas.fill(x, y, x + CELL - 1, y + CELL - 1, color);
                }
            }
        }
        canvas.unclip();
    }

    /** Circuit lines of the grid: across from the prerequisite to a bus lane, along it, then
        into the node. Drawn in three brightness passes so locked links read as recessed and
        bought ones as lit. */
    private void drawLinks(Canvas canvas, Set<Ability> owned) {
        // Three passes, dimmest first. Where links share a bus lane, lit ones draw over recessed
        // ones.
        for (int pass = 0; pass < 3; pass++) {
            for (Map.Entry<Ability, int[]> child : positions.entrySet()) {
                Ability skill = child.getKey();
                Ability from = SkillTree.prerequisite(skill);
                // Links whose prerequisite is not on this tab are not drawn.
                if (from == null || !positions.containsKey(from)) {
                    continue;
                }
                // 2 when the child is owned, 1 when only its prerequisite is, otherwise 0.
                int brightness = owned.contains(skill) ? 2 : owned.contains(from) ? 1 : 0;
                if (brightness != pass) {
                    continue;
                }
                int color = brightness == 2 ? 0xFFE3AE3C
                        : brightness == 1 ? 0xFFA8A8B8
                        : 0xFF34343F;
                int[] a = positions.get(from);
                int[] b = child.getValue();
                int x0 = a[0] + NODE;
                // NODE / 2 - 1 centres the 2 px line on the node: rows 10 and 11 of 22.
                int y0 = a[1] + NODE / 2 - 1;
                int x1 = b[0];
                int y1 = b[1] + NODE / 2 - 1;
                // The bus lane runs halfway across the gap after the parent. With columnStep 80
                // the gap is 58 px and the lane sits 29 px right of the parent's edge.
                int bus = x0 + (columnStep - NODE) / 2;
                // Step from the parent's right edge to the bus lane, follow it, then step in.
                link(canvas, x0, y0, bus, y1, x1, 0xFF050507, 1);
                link(canvas, x0, y0, bus, y1, x1, color, 0);
            }
        }
    }

    private static void link(Canvas canvas, int x0, int y0, int bus, int y1, int x1,
                             int color, int offset) {
        int o = offset;
        canvas.fill(x0 + o, y0 + o, bus + 2 + o, y0 + 2 + o, color);
        canvas.fill(bus + o, Math.min(y0, y1) + o, bus + 2 + o, Math.max(y0, y1) + 2 + o, color);
        canvas.fill(bus + o, y1 + o, x1 + o, y1 + 2 + o, color);
    }

    /** Horizontal quick-shake decay when {@code skill} is the node that said no. */
    private int[] shaken(Ability skill, int[] at) {
        if (skill != shaken || shake <= 0) {
            return at;
        }
        // A 2 px wiggle whose amplitude falls linearly to 0 over the 0.3 s shake. A new array is
        // returned, so positions is never moved.
        int dx = Math.round((float) Math.sin(time * 70) * 2 * shake / 0.3f);
        return new int[] {at[0] + dx, at[1]};
    }

    private void drawNode(Canvas canvas, Ability skill, int[] at, Set<Ability> owned) {
        at = shaken(skill, at);
        int x = at[0];
        int y = at[1];
        State state = state(skill, owned);
        // Buyable nodes breathe.
        if (state == State.BUYABLE && buying()) {
            float pulse = 0.5f + 0.5f * (float) Math.sin(time * 4f);
            canvas.frame(x - 2, y - 2, NODE + 4, NODE + 4, alpha(0xFF7CFF5A, 0.12f + 0.25f * pulse));
            canvas.frame(x - 1, y - 1, NODE + 2, NODE + 2, alpha(0xFF7CFF5A, 0.3f + 0.4f * pulse));
        } else if (state == State.OWNED) {
            canvas.frame(x - 1, y - 1, NODE + 2, NODE + 2, 0x60FFCF5A);
        }
        // Node colors by state: owned gold, buyable green, too expensive gray, the rest dark.
        int fill;
        int light;
        int dark;
        switch (state) {
            case OWNED -> {
                fill = 0xFF4E3A12;
                light = 0xFFFFDC78;
                dark = 0xFF7A5200;
            }
            case BUYABLE -> {
                fill = 0xFF15301E;
                light = 0xFF8DFF6C;
                dark = 0xFF1F6A2B;
            }
            case TOO_EXPENSIVE -> {
                fill = 0xFF24242C;
                light = 0xFF8A8A98;
                dark = 0xFF2C2C36;
            }
            default -> {
                fill = 0xFF131318;
                light = 0xFF383842;
                dark = 0xFF0B0B0E;
            }
        }
        canvas.frame(x, y, NODE, NODE, BLACK);
        canvas.fill(x + 1, y + 1, x + NODE - 1, y + NODE - 1, fill);
        bevel(canvas, x + 1, y + 1, NODE - 2, NODE - 2, light, dark);
        // The swarm shows the player's own face; every other skill shows its icon.
        if (skill == Ability.SWARM && minecraft.player != null) {
            canvas.face(minecraft.player, x + 3, y + 3, 16);
        } else {
            canvas.item(SkillIcons.of(skill), x + 3, y + 3);
        }
    }

    // -------------------------------------------------------------------------------- overlay

    /** State decoration over a node: lock and ban overlay, charge fill, confirmation flash,
        selection outline, cost. Drawn over the lines, under the tooltip. */
    private void drawNodeOverlay(Canvas canvas, Ability skill, int[] at, Set<Ability> owned) {
        at = shaken(skill, at); // the overlay moves with the shaking node
        int x = at[0];
        int y = at[1];
        State state = state(skill, owned);

        // Locked and banned nodes dim; banned ones also get a cross.
        if (state == State.LOCKED || state == State.DISABLED) {
            canvas.fill(x + 1, y + 1, x + NODE - 1, y + NODE - 1, 0xA8101014);
        }
        if (state == State.DISABLED) {
            for (int i = 4; i < NODE - 4; i++) {
                canvas.fill(x + i, y + i, x + i + 2, y + i + 1, 0xD0E04040);
                canvas.fill(x + NODE - i - 2, y + i, x + NODE - i, y + i + 1, 0xD0E04040);
            }
        }

        // Charge fill: rises from the bottom of the node with a bright top line, and the rim
        // brightens with it.
        float filled = skill == holding ? hold : skill == draining ? drain : 0f;
        if (filled > 0) {
            // The fill height is 20 px times the charge. At 0.5 the tint covers the bottom 10 px.
            int ledH = Math.round((NODE - 2) * Mth.clamp(filled, 0, 1));
            int top = y + NODE - 1 - ledH;
            canvas.fill(x + 1, y + NODE - 1 - ledH, x + NODE - 1, y + NODE - 1, 0x7060E020); // soft tint
            canvas.fill(x + 1, top, x + NODE - 1, top + 1, 0xFFC6FF7A);
            canvas.frame(x, y, NODE, NODE, mix(BLACK, 0xFFE8FFB0, filled)); // the rim carries it too
        }
        // Confirmation flash: a white flood that fades out after the buy.
        if (skill == flashed && flash > 0) {
            // The white flood starts at 85% opacity and fades linearly over the 0.35 s flash.
            canvas.fill(x + 1, y + 1, x + NODE - 1, y + NODE - 1, alpha(0xFFFFFFFF, flash / 0.35f * 0.85f));
        }

        // Hover and selection outlines.
        if (skill == hovered) {
            canvas.frame(x - 1, y - 1, NODE + 2, NODE + 2, 0xFFFFFFFF);
        } else if (skill == selected) {
            canvas.frame(x - 1, y - 1, NODE + 2, NODE + 2, 0x80FFFFFF);
        }

        // Cost in the corner.
        if (state != State.OWNED) {
            String cost = String.valueOf(SkillTree.cost(skill, owned));
            int color = switch (state) {
                case BUYABLE -> XP_GREEN;
                case TOO_EXPENSIVE -> RED;
                default -> 0xFF6E6E7C;
            };
            // The cost is right-aligned to overhang the node's right edge by 1 px, over its bottom
            // corner.
            canvas.outlinedText(cost, x + NODE + 1 - canvas.font.width(cost), y + NODE - 7, color);
        }
    }

    /** The ring that blooms out of a node when its skill is bought. */
    private void drawRing(Canvas canvas) {
        if (ringed == null || ring >= 1 || !positions.containsKey(ringed)) {
            return;
        }
        int[] at = positions.get(ringed);
        // The ring grows from 2 to 16 px around the node over its 0.5 s while fading out.
        int grow = Math.round(2 + ring * 14);
        canvas.frame(at[0] - grow, at[1] - grow, NODE + 2 * grow, NODE + 2 * grow,
                alpha(GOLD, (1 - ring) * 0.9f));
        canvas.frame(at[0] - grow + 1, at[1] - grow + 1, NODE + 2 * grow - 2, NODE + 2 * grow - 2,
                alpha(0xFFFFFFFF, (1 - ring) * 0.4f));
    }

    private void drawHeader(Canvas canvas) {
        canvas.text(Component.translatable(branch.root.nameKey()).withStyle(ChatFormatting.BOLD),
                panelX + 8, panelY + 7, GOLD, true);

        // Level readout on the right; the orbs start from its middle.
        String level = String.valueOf(level());
        int levelWidth = canvas.font.width(level);
        int x = panelX + panelW - 9 - levelWidth;
        canvas.outlinedText(level, x, panelY + 7, XP_GREEN);
        Component label = Component.translatable("jallarex.skills.level");
        canvas.text(label, x - 4 - canvas.font.width(label), panelY + 7, TEXT_DIM, true);
        // The orb origin is the middle of the level digits. update() runs before this, so orbs use
        // the position from the previous frame.
        levelX = x + levelWidth / 2;
        levelY = panelY + 10;
    }

    private void drawFooter(Canvas canvas, Set<Ability> owned) {
        Component line;
        int color = TEXT_DIM;
        Ability skill = hovered != null ? hovered : selected;

        // Footer priority: tree off, then not applicable to this player, then the hovered or
        // selected skill, then the hint.
        if (!ClientAbilities.skillTreeOn()) {
            line = Component.translatable("jallarex.skills.off");
            color = ORANGE;
        } else if (!buying()) {
            line = Component.translatable("jallarex.skills.not_survival");
            color = ORANGE;
        } else if (skill != null) {
            State state = state(skill, owned);
            int cost = SkillTree.cost(skill, owned);
            switch (state) {
                case OWNED -> {
                    line = Component.translatable("jallarex.skills.owned");
                    color = GOLD;
                }
                case BUYABLE -> {
                    line = Component.translatable("jallarex.skills.hold");
                    color = XP_GREEN;
                }
                case TOO_EXPENSIVE -> {
                    line = Component.translatable("jallarex.skills.too_expensive", cost - level());
                    color = RED;
                }
                case DISABLED -> {
                    line = Component.translatable("jallarex.skills.disabled");
                    color = RED;
                }
                default -> {
                    // LOCKED came from missing() returning non-null for the same set, so the name
                    // lookup has a skill.
                    Ability missing = SkillTree.missing(skill, owned);
                    line = Component.translatable("jallarex.skills.needs",
                            Component.translatable(missing.nameKey()));
                    color = ORANGE;
                }
            }
        } else {
            line = Component.translatable("jallarex.skills.hint");
        }

        int y = panelY + panelH - FOOTER + 6;
        // The wrap width leaves 70 px for the tally on the right. Only the first wrapped line is
        // shown.
        List<FormattedCharSequence> lines = canvas.font.split(line, panelW - 70);
        if (!lines.isEmpty()) {
            canvas.text(lines.get(0), panelX + 8, y, color, true);
        }

        // Branch progress on the right.
        int[] count = count(branch, owned);
        String tally = count[0] + "/" + count[1];
        canvas.text(tally, panelX + panelW - 8 - canvas.font.width(tally), y,
                count[0] == count[1] ? GOLD : TEXT_DIM, true);
    }

    /** Owned and total node count of a branch. */
    private static int[] count(SkillTree.Branch branch, Set<Ability> owned) {
        int[] count = new int[2];
        for (Ability skill : branch.skills()) {
            if (owned.contains(skill)) {
                count[0]++;
            }
            count[1]++;
        }
        return count;
    }

    /** Tab button sticking out of the panel's top edge: the active one pokes up taller and
        merges into the panel. */
    private void drawTab(Canvas canvas, SkillTree.Branch tab, boolean active, Set<Ability> owned) {
        int x = tabX(tab);
        // The active tab is 3 px taller. Its bottom row overlaps the panel's top border.
        int h = active ? TAB_H : TAB_H - 3;
        int y = panelY - h + 1;
        canvas.frame(x, y, TAB_W, h, BLACK);
        canvas.fill(x + 1, y + 1, x + TAB_W - 1, y + h, active ? PANEL : TAB_IDLE);
        canvas.fill(x + 1, y + 1, x + TAB_W - 2, y + 2, active ? PANEL_LIGHT : 0xFF2A2A34);
        canvas.fill(x + 1, y + 2, x + 2, y + h, active ? PANEL_LIGHT : 0xFF2A2A34);
        canvas.fill(x + TAB_W - 2, y + 1, x + TAB_W - 1, y + h, PANEL_DARK);
        if (active) {
            // Two panel-coloured rows paint over the panel's border and bevel under the active
            // tab, so the tab opens into the panel.
            canvas.fill(x + 1, panelY, x + TAB_W - 1, panelY + 2, PANEL);
        }
        canvas.item(SkillIcons.of(tab), x + 5, y + (h - 16) / 2 + 1);
    }

    /** Pulsing green dot on a tab whose branch holds something to buy. */
    private void drawTabBadge(Canvas canvas, SkillTree.Branch tab, Set<Ability> owned) {
        if (!buying()) {
            return;
        }
        boolean any = false;
        for (Ability skill : tab.skills()) {
            any |= state(skill, owned) == State.BUYABLE;
        }
        // The swarm is placed at column 0 of every branch. While buyable it lights every tab's
        // badge, whether or not tab.skills() lists it.
        if (!owned.contains(Ability.SWARM) && state(Ability.SWARM, owned) == State.BUYABLE) {
            any = true;
        }
        if (!any) {
            return;
        }
        int x = tabX(tab) + TAB_W - 6;
        int y = panelY - TAB_H + 4;
        // The phase is offset by tab index so badges do not pulse in unison.
        float pulse = 0.6f + 0.4f * (float) Math.sin(time * 4f + tab.ordinal());
        canvas.fill(x - 1, y - 1, x + 4, y + 4, BLACK);
        canvas.fill(x, y, x + 3, y + 3, alpha(XP_GREEN, pulse));
    }

    // -------------------------------------------------------------------------------- tooltips

    private void drawSkillBox(Canvas canvas, Ability skill, Set<Ability> owned) {
        int wrap = 170;
        List<FormattedCharSequence> lines = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();

        add(canvas, lines, colors, Component.translatable(skill.nameKey()).withStyle(ChatFormatting.BOLD),
                TEXT, wrap);

        State state = state(skill, owned);
        int cost = SkillTree.cost(skill, owned);
        if (state == State.OWNED) {
            add(canvas, lines, colors, Component.translatable("jallarex.skills.owned"), GOLD, wrap);
        } else {
            add(canvas, lines, colors, Component.translatable("jallarex.skills.cost", cost),
                    state == State.BUYABLE ? XP_GREEN : state == State.TOO_EXPENSIVE ? RED : TEXT_DIM,
                    wrap);
            // The breakdown line appears only when the cost exceeds the skill's base cost.
            int extra = cost - SkillTree.baseCost(skill);
            if (extra > 0) {
                add(canvas, lines, colors,
                        Component.translatable("jallarex.skills.cost_detail", SkillTree.baseCost(skill), extra),
                        0xFF7E7E8E, wrap);
            }
        }

        lines.add(FormattedCharSequence.EMPTY);
        colors.add(0);
        add(canvas, lines, colors, Component.translatable(skill.descriptionKey()), TEXT_DIM, wrap);

        // An owned skill never shows a missing prerequisite.
        Ability missing = state == State.OWNED ? null : SkillTree.missing(skill, owned);
        if (missing != null) {
            lines.add(FormattedCharSequence.EMPTY);
            colors.add(0);
            add(canvas, lines, colors,
                    Component.translatable("jallarex.skills.needs", Component.translatable(missing.nameKey())),
                    ORANGE, wrap);
        }
        if (state == State.DISABLED) {
            add(canvas, lines, colors, Component.translatable("jallarex.skills.disabled"), RED, wrap);
        }

        int boxW = 0;
        for (FormattedCharSequence line : lines) {
            boxW = Math.max(boxW, canvas.font.width(line));
        }
        boxW += 10;
        // 10 px per line plus 7 px of padding.
        int boxH = lines.size() * 10 + 7;

        int[] at = positions.get(skill);
        int x = at[0] + NODE + 6;
        // The box flips to the left of the node when it would pass 4 px from the right window
        // edge.
        if (x + boxW > width - 4) {
            x = at[0] - 6 - boxW;
        }
        int y = Mth.clamp(at[1] - 4, 4, height - boxH - 4);

        box(canvas, x, y, boxW, boxH, state == State.OWNED ? 0xFF8A6A20
                : state == State.BUYABLE ? 0xFF2E7A34 : 0xFF3A3A4A);
        for (int i = 0; i < lines.size(); i++) {
            canvas.text(lines.get(i), x + 5, y + 5 + i * 10, colors.get(i), true);
        }
    }

    private void drawTabBox(Canvas canvas, SkillTree.Branch tab, Set<Ability> owned, int mouseX, int mouseY) {
        Component name = Component.translatable(tab.root.nameKey());
        int[] count = count(tab, owned);
        Component tally = Component.translatable("jallarex.skills.branch_count", count[0], count[1]);
        int boxW = Math.max(canvas.font.width(name), canvas.font.width(tally)) + 10;
        int x = Math.min(mouseX + 8, width - boxW - 4);
        // The box sits above the cursor: 27 px tall for two 10 px lines.
        int y = mouseY - 26;
        box(canvas, x, y, boxW, 27, 0xFF3A3A4A);
        canvas.text(name, x + 5, y + 5, TEXT, true);
        canvas.text(tally, x + 5, y + 15, count[0] == count[1] ? GOLD : TEXT_DIM, true);
    }

    private static void add(Canvas canvas, List<FormattedCharSequence> lines, List<Integer> colors,
                            Component text, int color, int width) {
        for (FormattedCharSequence line : canvas.font.split(text, width)) {
            lines.add(line);
            colors.add(color);
        }
    }

    static void box(Canvas canvas, int x, int y, int w, int h, int border) {
        canvas.fill(x + 2, y + 2, x + w + 2, y + h + 2, 0x60000000);
        canvas.frame(x, y, w, h, BLACK);
        canvas.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xF4121219);
        canvas.frame(x + 1, y + 1, w - 2, h - 2, border);
    }

    // -------------------------------------------------------------------------------- color

    /** Fade a color's alpha by {@code keep} (0 transparent .. 1 unchanged). */
    static int alpha(int argb, float keep) {
        // Scales the existing alpha rather than replacing it. alpha(0xFF7CFF5A, 0.5) gives alpha
        // 0x80, since 127.5 rounds up.
        int a = Mth.clamp(Math.round(((argb >>> 24) & 0xFF) * keep), 0, 255);
        return (a << 24) | (argb & 0x00FFFFFF);
    }

    /** Blend two ARGB colors, {@code t} being 0 for {@code from} and 1 for {@code to}. */
    static int mix(int from, int to, float t) {
        t = Mth.clamp(t, 0, 1);
        // Alpha uses >>> so the sign bit does not smear. Each channel is interpolated separately:
        // mix(0xFF000000, 0xFFE8FFB0, 0.5) gives 0xFF748058.
        int a = Math.round(Mth.lerp(t, (from >>> 24) & 0xFF, (to >>> 24) & 0xFF));
        int r = Math.round(Mth.lerp(t, (from >> 16) & 0xFF, (to >> 16) & 0xFF));
        int g = Math.round(Mth.lerp(t, (from >> 8) & 0xFF, (to >> 8) & 0xFF));
        int b = Math.round(Mth.lerp(t, from & 0xFF, to & 0xFF));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    // -------------------------------------------------------------------------------- test seams

    public void showForTest(SkillTree.Branch tab) {
        show(tab);
    }

    /** Press right mouse on a node and hold it: starts the charge. Test seam. */
    public void holdForTest(Ability skill) {
        // forcedHover stays set until releaseForTest(), so update() keeps charging without a
        // cursor. It is set even when the skill is not on this tab, and then nothing is pressed.
        forcedHover = skill;
        int[] at = positions.get(skill);
        if (at != null) {
            pressed(at[0] + NODE / 2.0, at[1] + NODE / 2.0, 1);
        }
    }

    /** Release right mouse: cancels the charge. Test seam. */
    public void releaseForTest() {
        released(1);
        forcedHover = null;
    }

    /** Charge progress of the held node, 0 to 1, or -1 when nothing is held. Test seam. */
    public float holdProgress() {
        return holding != null ? hold : -1;
    }

    public Map<Ability, int[]> layoutForTest() {
        // The live map, cleared and refilled by every layOut().
        return positions;
    }

    /** {@code x, y, w, h} of the tree area. */
    public int[] areaForTest() {
        return new int[] {areaX, areaY, areaW, areaH};
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the tree is open.
        return false;
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float deltaTicks) {
        super.extractRenderState(graphics, mouseX, mouseY, deltaTicks);
        draw(new Canvas(graphics), mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Super only sees clicks this screen did not consume.
        return pressed(event.x(), event.y(), event.button()) || super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Releases always reach super, even after ending a charge.
        released(event.button());
        return super.mouseReleased(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The inventory key closes the screen as well as escape.
        if (minecraft.options.keyInventory.matches(event)) {
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }
}
