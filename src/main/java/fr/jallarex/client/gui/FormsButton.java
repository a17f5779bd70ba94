/*
 * Opens the forms screen from a compact widget built with the inventory screen it sits on, handing
 * that screen to the new FormsScreen when clicked. Drawing is left to SkillTreeButton.drawTab with
 * a zombie-head item, plus a badge colour chosen each frame.
 */
package fr.jallarex.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** The door to the forms wardrobe, drawn like {@link SkillTreeButton}: itemstack art plus the
 *  shared tab. */
public final class FormsButton extends AbstractWidget {

    private static final ItemStack ICON = new ItemStack(Items.ZOMBIE_HEAD);

    private final Screen inventory;

    public FormsButton(Screen inventory, int x, int y) {
        // Width follows the translated label: 24 pixels plus its text width, so a 60-pixel label
        // makes an 84-pixel widget; height stays 20.
        super(x, y, 24 + Minecraft.getInstance().font.width(Component.translatable("jallarex.forms.button")),
                20, Component.translatable("jallarex.forms.button"));
        this.inventory = inventory;
        setTooltip(Tooltip.create(Component.translatable("jallarex.forms.button.desc")));
    }

    /**
     * Public, so other code can open the forms screen the same way a click does.
     */
    public void press() {
        Minecraft.getInstance().gui.setScreen(new FormsScreen(inventory));
    }

    private void draw(Canvas canvas) {
        // The tab shows a gold badge while FormsScreen.somethingNew() holds.
        SkillTreeButton.drawTab(canvas, this, ICON, FormsScreen.somethingNew() ? 0xFFCF5A : -1);
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        draw(new Canvas(graphics));
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // The event and double-click flag are ignored; the click just opens the screen.
        press();
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        // Narrated as an ordinary button, reading the widget's label message.
        defaultButtonNarrationText(output);
    }
}
