package fr.jallarex.client.gui;

import fr.jallarex.ability.Ability;
import fr.jallarex.ability.SkillTree;
import fr.jallarex.client.ability.ClientAbilities;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** The button that opens the skill tree from the inventory. It shows a pulsing badge when a skill
 * can be bought. */
public final class SkillTreeButton extends AbstractWidget {
    private static final ItemStack ICON = new ItemStack(Items.EXPERIENCE_BOTTLE);
    private final Screen inventory;

    public SkillTreeButton(Screen inventory, int x, int y) {
        // The 24 pixels cover the 16-pixel icon at x+3, the label starting at x+21 and a 3-pixel
        // right margin. A 40-pixel label gives a 64 by 20 button.
        super(x, y, 24 + Minecraft.getInstance().font.width(
                Component.translatable("jallarex.skills.button")), 20,
                Component.translatable("jallarex.skills.button"));
        this.inventory = inventory;
        setTooltip(Tooltip.create(Component.translatable("jallarex.skills.button.desc")));
    }

    public void press() {
        open();
    }

    private void open() {
        Minecraft.getInstance().gui.setScreen(new SkillTreeScreen(inventory));
    }

    /** Whether some skill is buyable, allowed by the rules and affordable with the player's levels. */
    private static boolean somethingToBuy() {
        Minecraft mc = Minecraft.getInstance();
        // With no player there are no levels to compare against, so no badge shows.
        if (mc.player == null) {
            return false;
        }
        Set<Ability> owned = ClientAbilities.owned();
        for (Ability skill : SkillTree.skills()) {
            // A skill counts only if it is buyable from what is owned, allowed by the rules, and
            // its cost, which depends on what is owned, is at most the player's level.
            if (SkillTree.buyable(skill, owned) && ClientAbilities.allowedByRules(skill)
                    && SkillTree.cost(skill, owned) <= mc.player.experienceLevel) {
                return true;
            }
        }
        return false;
    }

    private void draw(Canvas canvas) {
        // The badge colour is plain RGB; drawTab adds the alpha. -1 means no badge.
        drawTab(canvas, this, ICON, somethingToBuy() ? 0x80FF20 : -1);
    }

    /** Draws a raised tab with an icon and the button's label. {@code badge} is the RGB colour of a
     * pulsing corner badge, or {@code -1} for none. */
    static void drawTab(Canvas canvas, AbstractWidget button, ItemStack icon, int badge) {
        int x = button.getX();
        int y = button.getY();
        int w = button.getWidth();
        int h = button.getHeight();
        boolean hot = button.isHoveredOrFocused();

        // Outline, face, light top and left edges, dark bottom and right edges.
        canvas.frame(x, y, w, h, 0xFF000000);
        // The face is inset one pixel so the black frame stays visible around it.
        canvas.fill(x + 1, y + 1, x + w - 1, y + h - 1, hot ? 0xFF262632 : 0xFF17171E);
        canvas.fill(x + 1, y + 1, x + w - 2, y + 2, hot ? 0xFF6E6E86 : 0xFF4C4C5E);
        canvas.fill(x + 1, y + 2, x + 2, y + h - 1, hot ? 0xFF6E6E86 : 0xFF4C4C5E);
        canvas.fill(x + 2, y + h - 2, x + w - 1, y + h - 1, 0xFF08080B);
        canvas.fill(x + w - 2, y + 1, x + w - 1, y + h - 2, 0xFF08080B);

        canvas.item(icon, x + 3, y + 2);
        // Lift what follows above the item icon.
        canvas.raise();
        canvas.text(button.getMessage(), x + 21, y + 6, hot ? 0xFFFFE08A : 0xFFFFCF5A, true);

        if (badge != -1) {
            // The pulse runs from 0.2 to 1.0 with a period of about 1571 ms (2π × 250).
            float pulse = 0.6F + 0.4F * (float) Math.sin(Util.getMillis() / 250.0);
            // The alpha ranges from 51 to 255. For example, a pulse of 0.6 gives 153.
            int a = Math.round(255 * pulse);
            canvas.fill(x + w - 5, y + 1, x + w - 1, y + 5, 0xFF000000);
            // The badge must have zero alpha bits, or the OR would mix them into the pulsing
            // alpha. With a=153, 0x80FF20 becomes 0x9980FF20.
            canvas.fill(x + w - 4, y + 2, x + w - 2, y + 4, (a << 24) | badge);
        }
        canvas.end();
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                            float partialTick) {
        draw(new Canvas(graphics));
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        open();
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
