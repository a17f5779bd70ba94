/*
 * Adds a button to the pause screen that opens the ability tree editor. It appears only when the
 * full pause menu is shown and the client abilities allow the admin button. The button is 80 by 20
 * pixels, placed 84 and 24 pixels in from the right and bottom edges, which leaves a 4-pixel
 * margin.
 */
package fr.jallarex.mixin.client;

import fr.jallarex.client.ability.ClientAbilities;
import fr.jallarex.client.gui.AbilityTreeScreen;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The admin button into the ability editor, in the pause screen's bottom-right corner. */
@Mixin(PauseScreen.class)
public abstract class PauseScreenMixin extends Screen {

    @Shadow @Final private boolean showPauseMenu;

    private PauseScreenMixin(Component title) {
        super(title);
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void jallarex$adminButton(CallbackInfo ci) {
        if (!this.showPauseMenu || !ClientAbilities.showAdminButton(this.minecraft)) {
            return;
        }
        // The screen is captured in a local so the click handler passes this pause screen as the
        // editor's parent.
        Screen pause = this;
        this.addRenderableWidget(Button.builder(
                        Component.translatable("jallarex.screen.abilities.button"),
                        b -> this.minecraft.gui.setScreen(new AbilityTreeScreen(pause)))
                .bounds(this.width - 84, this.height - 24, 80, 20)
                .tooltip(Tooltip.create(Component.translatable("jallarex.screen.abilities.button.desc")))
                .build());
    }
}
