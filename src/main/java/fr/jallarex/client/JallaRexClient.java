package fr.jallarex.client;

import fr.jallarex.ability.Abilities;
import fr.jallarex.client.ability.ClientAbilities;
import fr.jallarex.client.form.Forms;
import fr.jallarex.network.AbilityRulesPayload;
import fr.jallarex.network.ModPayload;
import fr.jallarex.network.PlayerAbilitiesPayload;
import fr.jallarex.network.PlayerPowerPayload;
import fr.jallarex.network.SkillsPayload;
import fr.jallarex.network.JallaRexNetwork;
import fr.jallarex.power.PowerHitbox;

/**
 * Client side entry. Holds the client-only wiring so the dedicated server never links it.
 */
public final class JallaRexClient {
    private JallaRexClient() {
    }

    /** Wires the client payload receiver, the ability lookup and the hitbox state lookup. */
    public static void init() {
        // Registered here so the common network code never refers to client classes.
        JallaRexNetwork.setClientReceiver(JallaRexClient::receive);

        Abilities.setClientLookup(ClientAbilities::of);

        // The hitbox follows the form's state only when the server has the mod.
        PowerHitbox.setClientState(player ->
                JallaRexNetwork.serverHasMod() ? Forms.stateOf(player) : null);
    }

    /** Client receiver dispatch for every arriving payload. */
    private static void receive(ModPayload payload) {
        // Payload types not listed here are ignored on the client.
        if (payload instanceof PlayerPowerPayload power)
            Forms.setWanted(power.entityId(), power.state());
        else if (payload instanceof PlayerAbilitiesPayload abilities)
            ClientAbilities.onPlayerAbilities(abilities);
        else if (payload instanceof AbilityRulesPayload rules)
            ClientAbilities.onRules(rules);
        else if (payload instanceof SkillsPayload skills)
            ClientAbilities.onSkills(skills);
    }
}
