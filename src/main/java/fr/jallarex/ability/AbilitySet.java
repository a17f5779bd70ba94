package fr.jallarex.ability;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.network.FriendlyByteBuf;

/// The immutable set of abilities a player has.
public final class AbilitySet {

    /**
     * Holds every constant, so every ability, with all of its ancestors, is usable.
     */
    public static final AbilitySet ALL = new AbilitySet(EnumSet.allOf(Ability.class));

    private final EnumSet<Ability> abilities;

    private AbilitySet(EnumSet<Ability> abilities) {
        this.abilities = abilities;
    }

    public static AbilitySet of(Collection<Ability> abilities) {
        // EnumSet.copyOf rejects an empty collection that is not an EnumSet, hence the separate
        // empty case.
        return abilities.isEmpty() ? new AbilitySet(EnumSet.noneOf(Ability.class)) : new AbilitySet(EnumSet.copyOf(abilities));
    }

    /// Every ability except the `denied` ones.
    ///
    /// On the wire an [`AbilitySet`] carries the abilities that are missing rather than
    /// the ones that are present (see [`AbilitySet#write`]).
    public static AbilitySet allBut(Collection<Ability> denied) {
        EnumSet<Ability> set = EnumSet.allOf(Ability.class);
        set.removeAll(denied);
        return new AbilitySet(set);
    }

    /**
     * The result follows enum declaration order whatever order the predicate sees.
     */
    public static AbilitySet filter(Predicate<Ability> allowed) {
        EnumSet<Ability> set = EnumSet.noneOf(Ability.class);
        for (Ability ability : Ability.values()) {
            if (allowed.test(ability)) {
                set.add(ability);
            }
        }
        return new AbilitySet(set);
    }

    public boolean contains(Ability ability) {
        return abilities.contains(ability);
    }

    /// Usable means this ability AND every ancestor is present on this set: denying
    /// FORMS denies the whole subtree.
    public boolean usable(Ability ability) {
        // Climbs from the ability to MOD. Any missing link fails, e.g. CUBE needs CUBE, FORMS,
        // SWARM and MOD.
        for (Ability a = ability; a != null; a = a.parent()) {
            if (!abilities.contains(a)) {
                return false;
            }
            // An explicit requirement must be usable as well.
            if (a.requires() != null && !usable(a.requires())) {
                return false;
            }
        }
        return true;
    }

    /// The abilities of this set that are actually usable.
    public AbilitySet usableOnly() {
        return filter(this::usable);
    }

    public AbilitySet with(Ability ability, boolean on) {
        // copyOf of an EnumSet works even when it is empty.
        EnumSet<Ability> set = EnumSet.copyOf(this.abilities);
        if (on) {
            set.add(ability);
        } else {
            set.remove(ability);
        }
        return new AbilitySet(set);
    }

    /// Intersection of the two sets.
    public AbilitySet and(AbilitySet other) {
        return filter(a -> contains(a) && other.contains(a));
    }

    /// The abilities this set is missing.
    public List<Ability> missing() {
        return EnumSet.complementOf(abilities).stream().toList();
    }

    public void write(FriendlyByteBuf buf) {
        // Only denied ids are sent, so ALL is written as just a zero count.
        List<Ability> missing = missing();
        buf.writeVarInt(missing.size());
        for (Ability ability : missing) {
            buf.writeUtf(ability.id());
        }
    }

    public static AbilitySet read(FriendlyByteBuf buf) {
        int count = buf.readVarInt();
        EnumSet<Ability> denied = EnumSet.noneOf(Ability.class);
        for (int i = 0; i < count; i++) {
            // Unknown ids are skipped, so an ability the sender could not name ends up granted on
            // read.
            Ability ability = Ability.byId(buf.readUtf());
            if (ability != null) {
                denied.add(ability);
            }
        }
        return allBut(denied);
    }

    @Override
    public boolean equals(Object o) {
        // Equality compares contents only.
        return o instanceof AbilitySet other && abilities.equals(other.abilities);
    }

    @Override
    public int hashCode() {
        return abilities.hashCode();
    }

    @Override
    public String toString() {
        return "AbilitySet" + abilities;
    }
}
