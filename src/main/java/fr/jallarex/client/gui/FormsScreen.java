package fr.jallarex.client.gui;

import fr.jallarex.ability.Abilities;
import fr.jallarex.ability.Ability;
import fr.jallarex.client.ability.ClientAbilities;
import fr.jallarex.client.mob.MobLook;
import fr.jallarex.power.MobAction;
import fr.jallarex.power.MobTraits;
import fr.jallarex.power.PowerHitbox;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/** The wardrobe: every mob form you've worn, picked out of a scrolling grid of cards showing their models. */
public final class FormsScreen extends Screen {
	private static final int HEADER = 20;
	private static final int FOOTER = 20;
	/** A card: the box, with its name under it. */
	private static final int CARD_W = 52;
	private static final int CARD_H = 64;
	private static final int VIEW_H = 48;
	private static final int GAP = 6;
	private static final String ELLIPSIS = "\u2026";
	/** The longest search anyone's typing. */
	private static final int SEARCH_MAX = 32;
	private static final int KEY_BACKSPACE = 42;
	/** How many forms there were when the screen was last opened. */
	private static int seen = 0;

	private final @Nullable Screen parent;
	/** The mobs, as cards to show: swarm on top, then the mobs by name. */
	private final List<Card> cards = new ArrayList<>();
	/** The cards after the search narrows them. */
	private final List<Card> shown = new ArrayList<>();
	private String query = "";
	/** Whether the search's being typed into. */
	private boolean searching = true;
	private int searchX, searchY, searchW, searchH;
	private int panelX, panelY, panelW, panelH;
	private int areaX, areaY, areaW, areaH;
	private int columns, visibleRows, gridX;
	/** The first visible row. */
	private int scroll = 0;
	/** The card under the cursor, or -1. */
	private int hovered = -1;
	/** The card that just wouldn't take you. */
	private int shaken = -1;
	private float shake;
	private long lastFrame;
	private float time;

	public FormsScreen(@Nullable Screen parent) {
		super(Component.translatable("jallarex.forms.title"));
		this.parent = parent;
	}

	/** Whether there are more forms now than when the screen was last opened. */
	public static boolean somethingNew() {
		return ClientAbilities.forms().size() > seen;
	}

	@Override
	protected void init() {
		// Opening the screen marks every form as seen, so somethingNew is false until another form
		// arrives.
		seen = ClientAbilities.forms().size();
		panelW = Math.min(width - 16, 340);
		panelH = Math.min(height - 16, 232);
		panelX = (width - panelW) / 2;
		panelY = (height - panelH) / 2;
		areaX = panelX + 6;
		areaY = panelY + HEADER + 2;
		areaW = panelW - 12;
		areaH = panelH - HEADER - FOOTER - 6;
		// With a 480-wide window, panelW is 340 and areaW 328, so (328 - 6) / 58 gives 5 columns;
		// the grid is then 5 * 58 - 6 = 284 wide, leaving 44 spare, 22 either side.
		columns = Math.max(1, (areaW - GAP) / (CARD_W + GAP));
		// With panelH at 232, areaH is 186, so (186 - 6) / 70 gives 2 whole rows; a partial row is
		// never counted.
		visibleRows = Math.max(1, (areaH - GAP) / (CARD_H + GAP));
		/* Centered: the spare width splits evenly either side. */
		gridX = areaX + (areaW - (columns * (CARD_W + GAP) - GAP)) / 2;
		/* Cards are built once; a resize only lays them out again. */
		if (cards.isEmpty()) buildCards();
		filter();
		// Puts text input focus back the way it was, since init runs again on every resize.
		textInput(searching);
		// A resize can change the column count and so the row count; the scroll is pulled back
		// into range.
		scroll = Mth.clamp(scroll, 0, maxScroll());
	}

	private void buildCards() {
		// The swarm goes in before the sort and outside the sorted list, so it always stays first.
		cards.add(new Card(null, minecraft.player, Component.translatable("jallarex.forms.swarm")));
		List<Card> mobs = new ArrayList<>();
		for (String id : ClientAbilities.forms()) {
			EntityType<?> type = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.stream()
				.filter(t -> net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(t).toString().equals(id))
				.findFirst().orElse(null);
			// Ids with no matching entity type are skipped.
			if (type == null) continue;
			LivingEntity sample = minecraft.level != null ? MobLook.sample(type, minecraft.level) : null;
			// No sample means no card; the header count and the empty check only see mobs that got
			// one.
			if (sample == null) continue;
			mobs.add(new Card(type, sample, type.getDescription()));
		}
		// Sorted by the shown name, not the id.
		mobs.sort(Comparator.comparing(card -> card.name().getString()));
		cards.addAll(mobs);
	}

	/** Rebuilds {@link #shown} from the query, by name or id, and steadies the scroll. */
	private void filter() {
		shown.clear();
		// A blank or all-space query shows every card.
		String needle = query.trim().toLowerCase(java.util.Locale.ROOT);
		for (Card card : cards) {
			if (!needle.isEmpty()
				&& !card.name().getString().toLowerCase(java.util.Locale.ROOT).contains(needle)
				&& !(card.type() != null && idOf(card.type()).contains(needle)))
				continue;
			shown.add(card);
		}
		// Narrowing the results can leave fewer rows than the old scroll.
		scroll = Mth.clamp(scroll, 0, maxScroll());
	}

	/** Applies a new query, scrolling back to the top, since the results just changed completely. */
	private void setQuery(String text) {
		// An unchanged query leaves the scroll where it was.
		if (text.equals(query)) return;
		query = text;
		scroll = 0;
		filter();
	}

	private int rows() {
		// Rounds up: 13 cards in 5 columns make 3 rows.
		return (shown.size() + columns - 1) / columns;
	}

	private int maxScroll() {
		// Never negative, so when everything fits the scroll stays at 0.
		return Math.max(0, rows() - visibleRows);
	}

	/** The card's {x, y} at a grid index, accounting for scroll. */
	private int[] cardAt(int index) {
		// Rows above the scroll give a negative row; callers check visible first.
		int row = index / columns - scroll;
		int column = index % columns;
		return new int[] {gridX + column * (CARD_W + GAP), areaY + GAP + row * (CARD_H + GAP)};
	}

	/** Whether a card's on screen at the current scroll just now. */
	private boolean visible(int index) {
		int row = index / columns - scroll;
		return row >= 0 && row < visibleRows;
	}

	/** The card under a point, or -1. */
	private int cardUnder(double x, double y) {
		for (int i = 0; i < shown.size(); i++) {
			if (!visible(i)) continue;
			int[] at = cardAt(i);
			if (x >= at[0] && x < at[0] + CARD_W && y >= at[1] && y < at[1] + CARD_H) return i;
		}
		return -1;
	}

	/** What a card is to you: the face you're wearing right now, one you can put on, or one you haven't got. */
	private State state(Card card) {
		fr.jallarex.network.PowerState now = minecraft.player != null ? PowerHitbox.stateOf(minecraft.player) : null;
		EntityType<?> pending = fr.jallarex.client.power.LocalPower.pendingForm();
		// A pending request wins over the power state. The swarm is current only when swarming
		// with no mob and nothing pending.
		boolean current = card.type() == null
			? (now != null && now.swarm() && now.mob() == null && pending == null)
			: pending == card.type()
				|| (pending == null && now != null && now.mob() != null && now.mob().type() == card.type());
		if (current) return State.CURRENT;
		Ability needed = card.type() == null ? Ability.SWARM : Ability.MOB;
		// Anything not current needs its ability: SWARM for the swarm card, MOB for the rest.
		return minecraft.player != null && Abilities.allows(minecraft.player, needed) ? State.AVAILABLE : State.LOCKED;
	}

	private enum State {CURRENT, AVAILABLE, LOCKED}

	/** One grid entry; a null type is the swarm. */
	private record Card(@Nullable EntityType<?> type, @Nullable LivingEntity sample, Component name) {}

	/* -- input, one verdict per event --------------------------------------- */

	private boolean pressed(double x, double y, int button) {
		// Only button 1, the right button, picks a card or focuses the search; other buttons fall
		// through.
		if (button != 1) return false;
		// The search box bounds are the ones the header last drew.
		boolean onSearch = x >= searchX && x < searchX + searchW && y >= searchY && y < searchY + searchH;
		if (onSearch != searching) textInput(onSearch);
		searching = onSearch;
		if (onSearch) return true;
		int index = cardUnder(x, y);
		if (index < 0) return false;
		choose(index);
		return true;
	}

	private void choose(int index) {
		Card card = shown.get(index);
		State state = state(card);
		if (state == State.CURRENT) {
			sound(net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK.value(), 0.7f, 0.3f);
			return;
		}
		// Without a player no request can go out, so this is treated like a locked card.
		if (state == State.LOCKED || minecraft.player == null) {
			/* Not available: shake the card and thud. */
			shaken = index;
			shake = 0.3f;
			sound(net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BASS.value(), 0.7f, 0.6f);
			return;
		}
		/* Ask for the form and close the screen. */
		fr.jallarex.client.power.LocalPower.requestForm(minecraft.player, card.type());
		sound(net.minecraft.sounds.SoundEvents.ILLUSIONER_MIRROR_MOVE, 1.2f, 0.5f);
		// Choosing closes to the game, not back to the parent screen as onClose does.
		minecraft.gui.setScreen(null);
	}

	private boolean scrolled(double amount) {
		int before = scroll;
		// One row per wheel event, however big the amount; at either end it returns false so the
		// event falls through.
		scroll = Mth.clamp(scroll - (int) Math.signum(amount), 0, maxScroll());
		return scroll != before;
	}

	private boolean typed(int codepoint) {
		// Control characters, DEL and the section sign, which starts a formatting code, are never
		// typed.
		if (!searching || codepoint < 32 || codepoint == 127 || codepoint == 167) return false;
		// The limit is in UTF-16 units, so a character outside the BMP counts as two. The key is
		// taken even when the query is full.
		if (query.length() < SEARCH_MAX) setQuery(query + new String(Character.toChars(codepoint)));
		return true;
	}

	private boolean searchKey(int key, boolean inventoryKey) {
		if (!searching) return false;
		if (key == KEY_BACKSPACE) {
			// Drops the last code point, so a surrogate pair goes as a whole.
			if (!query.isEmpty()) setQuery(query.substring(0, query.offsetByCodePoints(query.length(), -1)));
			return true;
		}
		return inventoryKey; /* while searching, the inventory key is a letter to type, not a close */
	}

	private void sound(net.minecraft.sounds.SoundEvent event, float pitch, float volume) {
		minecraft.getSoundManager().play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(event, pitch, volume));
	}

	/* -- drawing ------------------------------------------------------------ */

	private void draw(Canvas g, int mouseX, int mouseY) {
		long now = Util.getMillis();
		// The first frame counts as no time, and a stall counts as at most 0.1 s, so the shake and
		// the pulses don't jump.
		float dt = lastFrame == 0 ? 0 : Mth.clamp((now - lastFrame) / 1000.0f, 0, 0.1f);
		lastFrame = now;
		time += dt;
		// The shake runs down by real time and lasts 0.3 s.
		shake = Math.max(0, shake - dt);
		// Hover is found again every frame, so the footer and the hover box always match the
		// cursor as drawn.
		hovered = cardUnder(mouseX, mouseY);
		drawPanel(g);
		SkillTreeScreen.voxelField(g, areaX, areaY, areaW, areaH, time);
		/* The cards are clipped to the grid; their overlays go one layer up. */
		g.clip(areaX, areaY, areaX + areaW, areaY + areaH);
		for (int i = 0; i < shown.size(); i++) if (visible(i)) drawCard(g, i, mouseX, mouseY);
		g.unclip();
		g.raise();
		for (int i = 0; i < shown.size(); i++) if (visible(i)) drawCardOverlay(g, i);
		// One card means only the swarm, so no mob forms at all.
		if (cards.size() == 1)
			drawEmpty(g, Component.translatable("jallarex.forms.none"));
		else if (shown.isEmpty())
			drawEmpty(g, Component.translatable("jallarex.forms.no_match", query));
		drawScrollBar(g);
		drawHeader(g);
		drawFooter(g);
		/* Hovered panel drawn last so it sits over the cards next to it. */
		g.raise();
		if (hovered >= 0) drawCardBox(g, hovered);
		g.end();
	}

	private void drawPanel(Canvas g) {
		int x = panelX, y = panelY, w = panelW, h = panelH;
		g.fill(x + 3, y + 3, x + w + 3, y + h + 3, 0x70000000); /* the shadow */
		g.frame(x, y, w, h, 0xFF000000);
		g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF17171E);
		SkillTreeScreen.bevel(g, x + 1, y + 1, w - 2, h - 2, 0xFF4C4C5E, 0xFF08080B);
		g.fill(x + 4, y + HEADER, x + w - 4, y + HEADER + 1, 0xFF2A2A36);
		/* The grid's well. */
		g.frame(areaX - 1, areaY - 1, areaW + 2, areaH + 2, 0xFF08080B);
		g.fill(x + 4, y + h - FOOTER - 1, x + w - 4, y + h - FOOTER, 0xFF2A2A36);
	}

	/** A card's position for drawing, knocked sideways while it's the one that just wouldn't take you. */
	private int[] shaken(int index, int[] at) {
		if (index != shaken || shake <= 0) return at;
		// Swings up to 2 px either side, fading linearly to nothing as the shake runs out.
		return new int[] {at[0] + Math.round((float) Math.sin(time * 70f) * 2f * (shake / 0.3f)), at[1]};
	}

	private void drawCard(Canvas g, int index, int mouseX, int mouseY) {
		Card card = shown.get(index);
		int[] at = shaken(index, cardAt(index));
		int x = at[0], y = at[1];
		State state = state(card);
		if (state == State.CURRENT) { /* the ring */
			float pulse = 0.5f + 0.5f * (float) Math.sin(time * 3f);
			g.frame(x - 2, y - 2, CARD_W + 4, CARD_H + 4, SkillTreeScreen.alpha(0xFFFFCF5A, 0.15f + 0.25f * pulse));
			g.frame(x - 1, y - 1, CARD_W + 2, CARD_H + 2, SkillTreeScreen.alpha(0xFFFFCF5A, 0.35f + 0.35f * pulse));
		}
		/* Flat chrome, shaped like the skill tree cells: one fill, bevel light/dark, one-pixel border. */
		boolean hot = index == hovered && state == State.AVAILABLE;
		int fill, light, dark;
		switch (state) {
			case CURRENT -> { /* warm amber */
				fill = 0xFF4E3A12; light = 0xFFFFDC78; dark = 0xFF7A5200;
			}
			case AVAILABLE -> {
				fill = hot ? 0xFF2C2C38 : 0xFF24242C; light = hot ? 0xFFB4B4C8 : 0xFF8A8A98; dark = 0xFF2C2C36;
			}
			default -> { /* LOCKED: sunk in */
				fill = 0xFF131318; light = 0xFF383842; dark = 0xFF0B0B0E;
			}
		}
		g.frame(x, y, CARD_W, CARD_H, 0xFF000000);
		g.fill(x + 1, y + 1, x + CARD_W - 1, y + CARD_H - 1, fill);
		SkillTreeScreen.bevel(g, x + 1, y + 1, CARD_W - 2, CARD_H - 2, light, dark);
		/* The little box the model stands in. */
		int wx = x + 3, wy = y + 3, ww = CARD_W - 6, wh = CARD_H - 19;
		g.fill(wx, wy, wx + ww, wy + wh, 0xFF0B0B10);
		SkillTreeScreen.bevel(g, wx, wy, ww, wh, 0xFF050507, 0xFF3A3A48);
		LivingEntity sample = card.sample();
		if (sample != null) {
			/*
			 * The model scaled to fill the box with the same padding for every species; the box's assumed depth grows
			 * with the width, so wide mobs still fit.
			 */
			int boxW = ww - 4, boxH = wh - 4;
			// The 0.3 floor keeps a tiny or zero box from blowing the scale up.
			float h = Math.max(sample.getBbHeight(), 0.3f);
			float w = Math.max(sample.getBbWidth(), 0.3f);
			// For a 1.8 by 0.6 mob in the 42 by 41 box: (41 - 4) / 1.8 is 20.6, 42 / 0.9 is 46.7,
			// so the scale is 21. Always between 2 and 40.
			int scale = Math.round(net.minecraft.util.Mth.clamp(
				Math.min((boxH - 4) / h, boxW / (w * 1.5f)), 2f, 40f));
			g.entity(sample, wx + 2, wy + 2, wx + 2 + boxW, wy + 2 + boxH, scale, mouseX, mouseY);
		}
		/* The name, under the box, fitted to the card. */
		String name = card.name().getString();
		int maxWidth = CARD_W - 4;
		if (g.font.width(name) > maxWidth)
			name = g.font.plainSubstrByWidth(name, maxWidth - g.font.width(ELLIPSIS)) + ELLIPSIS;
		int color = state == State.CURRENT ? 0xFFFFCF5A
			: state == State.LOCKED ? 0xFF6E6E7C
				: hot ? 0xFFFFFFFF : 0xFFE8E8EC;
		g.text(name, x + (CARD_W - g.font.width(name)) / 2, y + CARD_H - 13, color, true);
	}

	/** What's drawn a layer above the cards: the locked shade, the hover frame and the current marker. */
	private void drawCardOverlay(Canvas g, int index) {
		Card card = shown.get(index);
		int[] at = shaken(index, cardAt(index));
		int x = at[0], y = at[1];
		// The overlays aren't clipped, so a card lying wholly outside the grid is skipped.
		if (y + CARD_H <= areaY || y >= areaY + areaH) return;
		State state = state(card);
		if (state == State.LOCKED) g.fill(x + 1, y + 1, x + CARD_W - 1, y + CARD_H - 1, 0xA8101014); /* not yours yet */
		if (index == hovered) g.frame(x - 1, y - 1, CARD_W + 2, CARD_H + 2, 0xFFFFFFFF);
		if (state == State.CURRENT) { /* a small outlined plus in the corner */
			int cx = x + CARD_W - 7, cy = y + 5;
			g.fill(cx - 1, cy - 3, cx + 2, cy + 4, 0xFF000000);
			g.fill(cx - 3, cy - 1, cx + 4, cy + 2, 0xFF000000);
			g.fill(cx, cy - 2, cx + 1, cy + 3, 0xFFFFCF5A);
			g.fill(cx - 2, cy, cx + 3, cy + 1, 0xFFFFCF5A);
		}
	}

	private void drawEmpty(Canvas g, Component text) {
		/* Below where the first row of cards sits. */
		int y = areaY + GAP + CARD_H + GAP + 10;
		for (FormattedCharSequence line : g.font.split(text, areaW - 40)) {
			g.text(line, areaX + (areaW - g.font.width(line)) / 2, y, 0xFF9696A4, true);
			y += 10;
		}
	}

	private void drawScrollBar(Canvas g) {
		int max = maxScroll();
		// Nothing to scroll means no bar; this also keeps the division below from being by zero.
		if (max == 0) return;
		int x = areaX + areaW - 4, top = areaY + 2, length = areaH - 4;
		// The thumb is sized by the share of rows in view, never under 10 px; 182 px of track, 2
		// rows of 5 gives 72.
		int thumb = Math.max(10, length * visibleRows / rows());
		int y = top + (length - thumb) * scroll / max;
		g.fill(x, top, x + 2, top + length, 0xFF08080B);
		g.fill(x, y, x + 2, y + thumb, 0xFF4C4C5E);
	}

	private void drawHeader(Canvas g) {
		Component title = Component.translatable("jallarex.forms.title").withStyle(ChatFormatting.BOLD);
		g.text(title, panelX + 8, panelY + 7, 0xFFFFCF5A, true);
		// The swarm card isn't counted.
		Component count = Component.translatable("jallarex.forms.count", cards.size() - 1);
		int countX = panelX + panelW - 8 - g.font.width(count);
		g.text(count, countX, panelY + 7, 0xFF9696A4, true);
		/* The search box, between the title and the count. */
		searchX = panelX + 8 + g.font.width(title) + 10;
		// The box takes what's left before the count, but never less than 40 or more than 150.
		searchW = Math.max(40, Math.min(150, countX - 10 - searchX));
		searchY = panelY + 4;
		searchH = 13;
		drawSearch(g);
	}

	private void drawSearch(Canvas g) {
		int x = searchX, y = searchY, w = searchW, h = searchH;
		g.frame(x, y, w, h, searching ? 0xFFB4B4C8 : 0xFF000000);
		g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF0B0B10);
		SkillTreeScreen.bevel(g, x + 1, y + 1, w - 2, h - 2, 0xFF050507, 0xFF3A3A48);
		int room = w - 10; /* inside the two px frame either side, with a pixel to breathe */
		if (query.isEmpty()) {
			g.text(Component.translatable("jallarex.forms.search").getString(), x + 5, y + 3, 0xFF6E6E7C, false);
		} else {
			/* Only the tail that fits is shown. */
			String text = g.font.plainSubstrByWidth(query, room, true);
			g.text(text, x + 4, y + 3, 0xFFE8E8EC, false);
		}
		// The caret shows for 0.55 s of every second.
		if (searching && (time % 1f) < 0.55f) {
			// The caret follows the same tail the text shows, so it sits after the last visible
			// character.
			int cx = x + 4 + (query.isEmpty() ? 0 : g.font.width(g.font.plainSubstrByWidth(query, room, true)));
			g.fill(cx, y + 2, cx + 1, y + h - 2, 0xFFE8E8EC);
		}
	}

	private void drawFooter(Canvas g) {
		Component line;
		int color = 0xFF9696A4;
		if (hovered >= 0) {
			switch (state(shown.get(hovered))) {
				case CURRENT -> {
					line = Component.translatable("jallarex.forms.current");
					color = 0xFFFFCF5A;
				}
				case AVAILABLE -> {
					line = Component.translatable("jallarex.forms.take");
					color = 0xFF80FF20;
				}
				default -> {
					line = Component.translatable(shown.get(hovered).type() == null ? "jallarex.forms.locked_swarm" : "jallarex.forms.locked");
					color = 0xFFFFAA44;
				}
			}
		} else {
			line = Component.translatable("jallarex.forms.hint");
		}
		/* Only the first line is drawn, so it stays inside the footer. */
		List<FormattedCharSequence> lines = g.font.split(line, panelW - 16);
		if (!lines.isEmpty())
			g.text(lines.get(0), panelX + 8, panelY + panelH - FOOTER + 6, color, true);
	}

	/** The hovered card's box: what it is, its traits, and the action it gives. */
	private void drawCardBox(Canvas g, int index) {
		Card card = shown.get(index);
		/* Measure first: the box sizes to its lines, so short descriptions don't carry an empty wall next to them. */
		int wrap = 160;
		List<FormattedCharSequence> lines = new ArrayList<>();
		List<Integer> colors = new ArrayList<>();
		add(g, lines, colors, card.name().copy().withStyle(ChatFormatting.BOLD), 0xFFE8E8EC, wrap);
		if (card.type() == null) {
			add(g, lines, colors, Component.translatable("jallarex.forms.swarm.desc"), 0xFF9696A4, wrap);
		} else if (minecraft.level != null) {
			MobTraits traits = MobTraits.of(card.type(), minecraft.level);
			java.util.List<String> keys = new java.util.ArrayList<>();
			if (traits.flies()) keys.add("flies");
			if (traits.flutters()) keys.add("flutters");
			if (traits.climbs()) keys.add("climbs");
			if (traits.swims()) keys.add("swims");
			if (traits.breathesWater()) keys.add("breathes");
			if (traits.fireImmune()) keys.add("fire");
			if (traits.fallImmune()) keys.add("falls");
			for (String key : keys)
				add(g, lines, colors, Component.translatable("jallarex.forms.trait." + key), 0xFF9696A4, wrap);
			/* The action this species gives its wearer, if any. */
			MobAction action = MobAction.of(new fr.jallarex.network.MobForm(0, card.type(), java.util.List.of(),
				java.util.List.of(), 1f, 1f, 0.5f), minecraft.level);
			if (action != null)
				add(g, lines, colors, Component.translatable("jallarex.forms.power",
					Component.translatable("jallarex.mob_action." + action.id())), 0xFFFFCF5A, wrap);
			// A mob with no traits and no action still gets a line.
			if (keys.isEmpty() && action == null)
				add(g, lines, colors, Component.translatable("jallarex.forms.plain"), 0xFF9696A4, wrap);
		}
		int boxW = 0;
		for (FormattedCharSequence line : lines) boxW = Math.max(boxW, g.font.width(line));
		// 5 px of padding each side; lines are 10 px apart.
		boxW += 10;
		int boxH = lines.size() * 10 + 7;
		int[] at = cardAt(index);
		// Goes to the card's right, or to its left when the right would run off the screen.
		int x = at[0] + CARD_W + 6;
		if (x + boxW > width - 4) x = at[0] - 6 - boxW;
		// Kept at least 4 px inside the screen top and bottom.
		int y = Mth.clamp(at[1], 4, height - boxH - 4);
		State state = state(card);
		SkillTreeScreen.box(g, x, y, boxW, boxH,
			state == State.CURRENT ? 0xFF8A6A20 : state == State.AVAILABLE ? 0xFF2E7A34 : 0xFF3A3A4A);
		for (int i = 0; i < lines.size(); i++)
			g.text(lines.get(i), x + 5, y + 5 + i * 10, colors.get(i), true);
	}

	private static void add(Canvas g, List<FormattedCharSequence> lines, List<Integer> colors, Component text, int color, int width) {
		for (FormattedCharSequence line : g.font.split(text, width)) {
			lines.add(line);
			colors.add(color);
		}
	}

	/** The card order as form ids (swarm is an empty id), for the client-facing test. */
	public List<String> formsForTest() {
		List<String> forms = new ArrayList<>();
		// The swarm comes out as an empty id.
		for (Card card : shown) forms.add(idOf(card.type()));
		return forms;
	}

	/** Types into the search keystroke by keystroke, so the filter follows every keystroke. */
	public void searchForTest(String text) {
		searching = true;
		setQuery("");
		// Goes through typed, so the same characters are refused and the same length limit
		// applies.
		text.codePoints().forEach(this::typed);
	}

	/** Where a form's card centre is on screen, or null if it isn't in view. */
	public @Nullable int[] cardCenterForTest(String id) {
		for (int i = 0; i < shown.size(); i++) {
			// Only a card in view has a centre to give; a scrolled-out match is skipped.
			if (!idOf(shown.get(i).type()).equals(id) || !visible(i)) continue;
			int[] at = cardAt(i);
			return new int[] {at[0] + CARD_W / 2, at[1] + CARD_H / 2};
		}
		return null;
	}

	/** Puts on a form through its card, exactly as the right click would. */
	public void chooseForTest(String id) {
		for (int i = 0; i < shown.size(); i++) {
			// An id not shown under the current search does nothing.
			if (idOf(shown.get(i).type()).equals(id)) {
				choose(i);
				return;
			}
		}
	}

	private static String idOf(@Nullable EntityType<?> type) {
		return type == null ? "" : net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(type).toString();
	}

	@Override
	public boolean isPauseScreen() {
		// The game keeps running behind the wardrobe.
		return false;
	}

	private void textInput(boolean focused) {
		minecraft.onTextInputFocusChange(this, focused);
	}

	@Override
	public void removed() {
		// Gives up text input focus whichever way the screen goes away.
		textInput(false);
		super.removed();
	}

	@Override
	public void onClose() {
		minecraft.gui.setScreen(parent);
	}

	@Override
	public void extractRenderState(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
		draw(new Canvas(graphics), mouseX, mouseY);
	}

	@Override
	public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent event, boolean doubleClick) {
		// An unhandled click goes on to the normal screen handling.
		return pressed(event.x(), event.y(), event.button()) || super.mouseClicked(event, doubleClick);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
		return scrolled(vertical) || super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
	}

	@Override
	public boolean keyPressed(net.minecraft.client.input.KeyEvent event) {
		boolean inventoryKey = minecraft.options.keyInventory.matches(event);
		// The search gets the key first, so backspace and the inventory key don't close the screen
		// while typing.
		if (searchKey(event.key(), inventoryKey)) return true;
		if (inventoryKey) {
			onClose();
			return true;
		}
		return super.keyPressed(event);
	}

	@Override
	public boolean charTyped(net.minecraft.client.input.CharacterEvent event) {
		return typed(event.codepoint()) || super.charTyped(event);
	}
}
