package fr.jallarex.ability;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/// Every power the mod can grant a player.
///
/// The abilities form a tree through [`#parent`]: an ability is only usable while
/// every ancestor is present too (see [`AbilitySet#usable`]), so denying `FORMS`
/// denies the whole subtree below it. Everything hangs from [`Ability#MOD`].
public enum Ability {

    /**
     * MOD is the only root. A constant can only name an earlier constant as parent, so parents are
     * always declared before their children.
     */
    MOD("mod", null),

    SWARM("swarm", MOD),

    // Shapes the swarm can take.
    FORMS("forms", SWARM),
    CUBE("cube", FORMS),
    BOAT("boat", FORMS),
    BLOCK("block", FORMS),
    WATER_SOURCE("water_source", FORMS),
    MOB("mob", FORMS),

    MOB_SPEED("mob_speed", MOB),
    MOB_FLIGHT("mob_flight", MOB),
    MOB_CLIMB("mob_climb", MOB),
    MOB_SWIM("mob_swim", MOB),
    MOB_RESIST("mob_resist", MOB),
    MOB_SPECIAL("mob_special", MOB),
    MOB_DISGUISE("mob_disguise", MOB),

    WINGS("wings", FORMS),
    ASCENSION("ascension", WINGS),

    // Ways the swarm can move.
    MOVEMENT("movement", SWARM),
    TRANSFER("transfer", MOVEMENT),
    SQUEEZE("squeeze", MOVEMENT),
    CLIMB("climb", MOVEMENT),

    // Ways the swarm can act on the world.
    WORLD("world", SWARM),
    CARRY_BLOCK("carry_block", WORLD),
    CARRY_WATER("carry_water", WORLD),
    SMOTHER("smother", WORLD),

    // Damage the swarm is protected from.
    PROTECTION("protection", SWARM),
    PROJECTILES("projectiles", PROTECTION),
    FALLS("falls", PROTECTION),
    EXPLOSIONS("explosions", PROTECTION);

    /// Short identifier, used on the wire and in translation keys.
    private final String id;

    /// The ability that contains this one, or `null` for [`Ability#MOD`].
    @Nullable
    private final Ability parent;

    /// An extra ability this one depends on besides its parent, or `null`.
    @Nullable
    private Ability requires;

    /**
     * Filled only by the static block below, never by the constructor.
     */
    private final List<Ability> children = new ArrayList<>();

    static {
        // This runs after every constant is built, so each parent already exists; children end up
        // in declaration order.
        for (Ability ability : values()) {
            if (ability.parent != null) {
                ability.parent.children.add(ability);
            }
        }
    }

    Ability(String id, @Nullable Ability parent) {
        this.id = id;
        this.parent = parent;
    }

    public String id() {
        return id;
    }

    @Nullable
    public Ability parent() {
        return parent;
    }

    /// The extra ability this one depends on besides its parent, or `null` if none.
    @Nullable
    public Ability requires() {
        return requires;
    }

    public List<Ability> children() {
        // A read-only view, so callers cannot reshape the tree.
        return Collections.unmodifiableList(children);
    }

    /// Distance from the root.
    public int depth() {
        // Walks up to MOD each call: MOD 0, SWARM 1, FORMS 2, MOB 3, MOB_SPEED 4.
        return parent == null ? 0 : parent.depth() + 1;
    }

    /// Translation key of the ability's name.
    public String nameKey() {
        return "jallarex.ability." + id;
    }

    /// Translation key of the ability's description.
    public String descriptionKey() {
        return "jallarex.ability." + id + ".desc";
    }

    @Nullable
    public static Ability byId(String id) {
        // Linear scan over every constant. An unknown id gives null, and callers must handle that.
        for (Ability ability : values()) {
            if (ability.id.equals(id)) {
                return ability;
            }
        }
        return null;
    }
}
