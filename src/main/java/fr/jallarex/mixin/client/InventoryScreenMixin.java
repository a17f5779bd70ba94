package fr.jallarex.mixin.client;

import fr.jallarex.client.ability.ClientAbilities;
import fr.jallarex.client.gui.FormsButton;
import fr.jallarex.client.gui.SkillTreeButton;
import fr.jallarex.network.JallaRexNetwork;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The player-inventory buttons into the skill tree and the forms screen.
 */
@Mixin(InventoryScreen.class)
public abstract class InventoryScreenMixin extends Screen {

    /**
     * Never called; it exists only so the mixin can extend `Screen` and reach its fields.
     */
    private InventoryScreenMixin(Component title) {
        super(title);
    }

    /**
     * Runs after vanilla `init`, so the buttons are added after the vanilla widgets.
     */
    @Inject(method = "init", at = @At("TAIL"))
    private void jallarex$skillTreeButton(CallbackInfo ci) {
        boolean tree = ClientAbilities.skillTreeApplies(this.minecraft.player);
        // Buttons sit in a row from the top-left corner.
        int x = 4;
        if (tree) {
            SkillTreeButton skills = new SkillTreeButton(this, x, 4);
            this.addRenderableWidget(skills);
            // The next button starts 2 pixels past this one: a 20-wide button at x 4 moves x to
            // 26.
            x += skills.getWidth() + 2;
        }
        // The forms button shows with the skill tree, or when the server has the mod and forms exist.
        if (tree || (JallaRexNetwork.serverHasMod() && !ClientAbilities.forms().isEmpty())) {
            this.addRenderableWidget(new FormsButton(this, x, 4));
        }
    }
}
