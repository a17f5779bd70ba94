/*
 * Enumerates four morph phases, each transition constant declared between two steady ones.
 */
package fr.jallarex.client.swarm;

public enum MorphPhase {
    HUMAN,
    MORPH_IN,
    SWARM,
    MORPH_OUT
}
