/*
 * Groups the voxel layer's tuning values as public static final primitives, sorted into sections
 * by effect: morphing, bursts, idle form, landing, spills, transfers, the forms, wings, the
 * ascension cutscene, smother and skill casts. Each field is a constant variable set from a
 * literal, so Java copies its value into every class that reads it. After editing a number, the
 * classes that use it must be recompiled, not just this one. Most values are float. The int fields
 * hold counts, tick-named values, limits and packed hex values, and exactly one field is a double.
 */
package fr.jallarex.client;

/**
 * Tuning constants for the voxel layer, in one place.
 */
public final class Tuning {
    /**
     * The private empty constructor and the final class mean Tuning is never instantiated or
     * subclassed from outside, so every value is reached through the static fields.
     */
    private Tuning() {
    }

    // --- Transformation ---
    public static final float MORPH_IN_TIME = 0.9f;
    /**
     * Leaving takes 1.0 against 0.9 for MORPH_IN_TIME, and its wave span of 0.45 sits just under
     * MORPH_WAVE_SPAN at 0.5. The in and out directions are separate fields, so each can be tuned
     * without touching the other.
     */
    public static final float MORPH_OUT_TIME = 1.0f;
    public static final float MORPH_WAVE_SPAN = 0.5f;
    public static final float MORPH_OUT_WAVE_SPAN = 0.45f;
    public static final float MORPH_OUT_PIN_TIME = 0.4f;

    // --- Burst (dissolve) ---
    public static final float BURST_SPEED_MIN = 0.6f;
    /**
     * This is named as a range beside BURST_SPEED_MIN rather than as a maximum, unlike the MIN/MAX
     * pairs further down. BURST_HOLD_MIN and BURST_HOLD_RANGE, 0.08 and 0.30, follow the same MIN
     * plus RANGE naming.
     */
    public static final float BURST_SPEED_RANGE = 1.8f;
    public static final float BURST_LIFT = 0.4f;
    public static final float BURST_HOLD_MIN = 0.08f;
    public static final float BURST_HOLD_RANGE = 0.30f;
    /** How fast released pins ease out after the burst. */
    public static final float PIN_RELEASE_RATE = 4.0f;
    public static final float FORM_EASE_RATE = 7.0f;

    // --- Idle form ---
    public static final float IDLE_VOXEL_SIZE = 0.78f;
    /** Pin spring (/s²). */
    public static final float STIFFNESS_TIGHT = 260.0f;
    /** Released spring (/s²); recovers as pins return. */
    public static final float STIFFNESS_LOOSE = 7.0f;
    /** How fast stiffness comes back as pinned count rises (/s). */
    public static final float COHESION_RECOVERY = 3.5f;
    public static final float FLOW_STRENGTH = 3.2f;
    /** Speed at which the silhouette starts opening into flow. */
    public static final float WAKE_SPEED_START = 2.5f;
    /**
     * Paired with WAKE_SPEED_START, the start is 2.5 and the full value 8.0, so the window between
     * the two is 5.5 units of speed.
     */
    public static final float WAKE_SPEED_FULL = 8.0f;
    /** Pin release on an arm swing (factor). */
    public static final float ARM_LOOSENESS = 0.25f;
    /**
     * The three arm-splash durations, 0.08, 0.35 and 0.3, are separate values, and the vanish step
     * is by far the shortest. CUBE_FRAME_LOOSENESS at 0.15 below sits under ARM_LOOSENESS at 0.25.
     */
    public static final float ARM_SPLASH_VANISH = 0.08f;
    public static final float ARM_SPLASH_FLIGHT_BACK = 0.35f;
    public static final float ARM_SPLASH_REGROW = 0.3f;
    public static final float CUBE_FRAME_EXIT_TIME = 0.3f;
    public static final float CUBE_FRAME_LOOSENESS = 0.15f;

    // --- Jump and landing ---
    /** Pin trust during a jump. */
    public static final float JUMP_COHESION = 0.3f;
    /** Pin trust while airborne. */
    public static final float AIRBORNE_COHESION = 0.55f;
    /**
     * JUMP_COHESION at 0.3 is below AIRBORNE_COHESION at 0.55. Every field in this class whose
     * name ends in COHESION falls between 0 and 1, from BLOW_COHESION at 0.15 up to BLOB_COHESION
     * at 0.9.
     */
    public static final float LANDING_WAVE_SPAN = 0.22f;
    /** Impact speed treated as a full-strength landing. */
    public static final float LANDING_FULL_IMPACT = 14.0f;
    /**
     * Full landing impact is 14.0 and full fall squash height is 20.0. SQUASH_SLAM_MAX further
     * down is also 14.0 but is its own field.
     */
    public static final float FALL_SQUASH_FULL_HEIGHT = 20.0f;

    // --- Water/lava spill ---
    public static final float SPILL_LEVEL_MIN = 0.22f;
    /**
     * The spill level is bounded by SPILL_LEVEL_MIN 0.22 and SPILL_LEVEL_MAX 1.0. The radius pair
     * that follows runs from 0.55 to 1.7 blocks, about three to one.
     */
    public static final float SPILL_LEVEL_MAX = 1.0f;
    /** Spill radius range (blocks). */
    public static final float SPILL_RADIUS_MIN = 0.55f;
    public static final float SPILL_RADIUS_MAX = 1.7f;
    /** Friction (/s) / gravity (m/s²) / upward hop (m/s) of the chunks. */
    public static final float SPILL_FRICTION = 5.0f;
    public static final float SPILL_GRAVITY = 25.0f;
    public static final float SPILL_HOP = 2.5f;
    /**
     * SPILL_FOLLOW and the timing values after it carry no stated units. Among them SPILL_TIME at
     * 0.2 is the smallest and SPILL_SETTLE_TIME at 1.2 the largest.
     */
    public static final float SPILL_FOLLOW = 1.0f;
    public static final float SPILL_TIME = 0.2f;
    public static final float SPILL_RETURN_SPREAD = 0.45f;
    public static final float SPILL_SETTLE_TIME = 1.2f;
    /**
     * SPILL_SETTLE_TIME above has the same value as BLAST_SETTLE_TIME, 1.2, and
     * SPILL_RETURN_SPREAD matches this field at 0.45. Each is a distinct field, so retuning spills
     * leaves the blast values as they are.
     */
    public static final float SPILL_RETURN_TIME = 0.45f;

    // --- Landing squash ---
    public static final float SQUASH_MIN = 0.18f;
    /**
     * Squash depth runs from SQUASH_MIN 0.18 to SQUASH_MAX 0.4, and hold time from SQUASH_HOLD_MIN
     * 0.05 to SQUASH_HOLD_MAX 0.18. Both pairs are ordered low to high.
     */
    public static final float SQUASH_MAX = 0.4f;
    public static final float SQUASH_BULGE = 0.6f;
    public static final float SQUASH_DOWN_TIME = 0.06f;
    public static final float SQUASH_HOLD_MIN = 0.05f;
    public static final float SQUASH_HOLD_MAX = 0.18f;
    public static final float SQUASH_REBOUND_FREQ = 9.0f;
    public static final float SQUASH_REBOUND_DECAY = 6.5f;
    public static final float SQUASH_WAVE_SPAN = 0.05f;
    public static final float SQUASH_SLAM = 0.6f;
    /**
     * This equals LANDING_FULL_IMPACT at 14.0, but the two are unlinked constants, so changing one
     * does not move the other.
     */
    public static final float SQUASH_SLAM_MAX = 14.0f;

    // --- Transfer ---
    public static final float TRANSFER_DEPART_SPAN = 0.6f;
    public static final float TRANSFER_FLIGHT_BASE = 0.45f;
    public static final float TRANSFER_SPEED = 34.0f;
    public static final float TRANSFER_ARC = 0.12f;
    public static final float TRANSFER_SWERVE = 0.12f;
    public static final float FLOCK_TAKEOFF = 0.55f;
    public static final float FLOCK_GATHER_TIME = 0.35f;
    public static final float FLOCK_RADIUS = 0.55f;
    public static final float FLOCK_STRETCH = 1.6f;
    public static final float FLOCK_SPIN = 2.4f;
    public static final float FLOCK_WAVE = 0.18f;
    public static final float FLOCK_EARLY = 0.15f;
    public static final float TRANSFER_RECOMPOSE_SPAN = 0.35f;
    /**
     * Recompose span and time are both 0.35, the same number as FLOCK_GATHER_TIME and
     * CUBE_BLEND_TIME, yet none of these fields refers to another.
     */
    public static final float TRANSFER_RECOMPOSE_TIME = 0.35f;
    public static final float TRANSFER_CAMERA_LAG = 0.12f;
    public static final float TRANSFER_CAMERA_ARC = 0.7f;
    public static final float TRANSFER_ARM_REGROW = 0.4f;
    /**
     * Unlike the float timings around it, this timeout is an int, as is CARRY_SERVER_TIMEOUT at
     * 40, so neither can hold a fractional value.
     */
    public static final int TRANSFER_ARRIVAL_TIMEOUT = 60;

    // --- Squeeze ---
    public static final int SQUEEZE_PUSH_TICKS = 6;
    public static final float SQUEEZE_SPAN = 1.2f;
    public static final float SQUEEZE_SPEED = 2.5f;
    public static final float SQUEEZE_EMERGE_PUSH = 0.35f;
    public static final float SQUEEZE_EMERGE_BEND = 0.4f;
    public static final float SQUEEZE_SHADOW_FADE_IN = 0.3f;

    // --- Ghost and blend ---
    public static final int GHOST_COLOR = 0x80A0D0FF;
    public static final int GHOST_GLOW = 0xFF3060A0;
    public static final float GHOST_VOXEL_SIZE = 0.85f;
    /** Player cube ↔ body eased blend time. */
    public static final float CUBE_BLEND_TIME = 0.35f;
    /**
     * CUBE_VOXEL_FILL and BOAT_VOXEL_FILL share the value 0.92 without being linked.
     */
    public static final float CUBE_VOXEL_FILL = 0.92f;

    // --- Disguise ---
    public static final float DISGUISE_WAVE = 0.4f;
    public static final float DISGUISE_HOLD = 0.35f;
    public static final float DISGUISE_FLUSH_WAVE = 0.25f;
    public static final float DISGUISE_FLUSH_TIME = 0.15f;
    public static final float DISGUISE_BREAK_WAVE = 0.35f;

    // --- Block-cube form ---
    public static final float BLOCK_VOXEL_FILL = 0.7f;
    public static final float BLOCK_VOXEL_COHESION = 0.7f;
    public static final float FLUID_WAVE = 0.6f;
    public static final float FLUID_HOLD = 0.7f;
    public static final float FLUID_FLUSH_WAVE = 0.4f;
    public static final float FLUID_FLUSH_TIME = 0.2f;
    public static final float FLUID_BREAK_WAVE = 0.5f;
    public static final float FLUID_SPLIT_DELAY = 0.35f;
    public static final float FLUID_SPLIT_TIME = 0.3f;
    /**
     * Tile and voxel limits here are ints: FLUID_MAX_TILES 32000, CARRY_WATER_MAX_TILES 2400 and
     * MOB_MAX_VOXELS 20000. The fluid limit is a little over thirteen times the water-carry limit.
     */
    public static final int FLUID_MAX_TILES = 32000;
    public static final float MOB_FLOW_TIME = 0.5f;

    // --- Shift form and animators ---
    public static final float SHIFT_BREAK_WAVE = 0.4f;
    public static final float SHIFT_BLEND_WAVE = 0.25f;
    public static final float SHIFT_BLEND_TIME = 0.3f;
    public static final float SHIFT_MELT_DELAY = 0.12f;
    public static final float SHIFT_MELT_TIME = 0.4f;
    public static final float REEQUIP_BLEND_SPREAD = 0.3f;
    public static final float WATER_BLEND_TIME = 0.6f;

    // --- Boat ---
    public static final float BOAT_DRAFT = 0.08f;
    public static final float BOAT_VOXEL_FILL = 0.92f;
    public static final float BOAT_ROCK = 0.025f;
    public static final float BOAT_ROCK_RATE_SIDE = 1.7f;
    public static final float BOAT_ROCK_RATE_LENGTH = 1.1f;
    public static final float WATER_BOB = 0.015f;
    public static final float WATER_BOB_RATE = 2.1f;
    public static final float BOAT_ROW_RATE = 7.85f;
    public static final float BOAT_ROW_FULL_SPEED = 4.3f;
    public static final int BOAT_SPLASH_PARTICLES = 6;

    // --- Climb ---
    public static final float CLIMB_SPEED = 8.4f;
    public static final float CLIMB_STEP = 0.2f;
    public static final float CLIMB_BLEND_TIME = 0.7f;
    /**
     * CLIMB_CATCHUP at 120.0 is more than fourteen times CLIMB_SPEED at 8.4.
     */
    public static final float CLIMB_CATCHUP = 120.0f;

    // --- Blob and carry ---
    public static final float BLOB_CORE_HEIGHT = 0.14f;
    public static final float BLOB_WOBBLE = 0.1f;
    public static final float BLOB_PULL = 0.3f;
    public static final float BLOB_POD_REACH_MIN = 0.7f;
    public static final float BLOB_POD_REACH_MAX = 1.4f;
    /**
     * The pod voxel bounds are floats even though they are named as voxel counts. The reach pair
     * runs 0.7 to 1.4 and the voxel pair 80 to 200, both ordered low to high.
     */
    public static final float BLOB_POD_VOXELS_MIN = 80.0f;
    public static final float BLOB_POD_VOXELS_MAX = 200.0f;
    public static final float BLOB_POD_SPACING = 0.55f;
    public static final float BLOB_POD_LEAD = 0.12f;
    /**
     * BLOB_VOXEL_FILL and CARRY_WATER_VOXEL_FILL, both 1.15, are the only fields ending in FILL
     * above 1. The other five, from 0.7 to 0.92, are below 1.
     */
    public static final float BLOB_VOXEL_FILL = 1.15f;
    public static final float BLOB_COHESION = 0.9f;
    public static final float BLOB_POUR_COHESION = 0.75f;

    // --- Part form ---
    public static final float PART_HOLE_RADIUS = 0.24f;
    public static final float PART_RIM = 1.7f;
    public static final float PART_LEAD_TIME = 0.1f;
    public static final float PART_LEAD_MIN = 0.45f;
    public static final float PART_TRAIL = 0.4f;
    public static final float PART_OPEN_RATE = 45.0f;
    public static final float PART_HOLD = 0.12f;
    public static final float PART_CLOSE_RATE = 6.0f;
    public static final float PART_COHESION = 0.7f;
    public static final float PART_SNAP = 9.0f;
    public static final float PART_DRAG = 0.15f;
    public static final float PART_SENSE_RANGE = 10.0f;
    public static final float PART_MIN_SPEED = 0.05f;
    /**
     * This is the only int in the part-form group; every other PART_ value is a float.
     */
    public static final int PART_MAX_PROJECTILES = 8;
    public static final float PART_SLASH_SPEED = 7.0f;
    public static final float PART_SLASH_REACH = 0.7f;
    public static final float PART_SLASH_GAP = 0.16f;
    public static final float PART_SLASH_LEAD = 0.18f;
    /** Visible blade angle while slashing, rad off the horizontal. */
    public static final float PART_SLASH_TILT = 0.7f;
    public static final float PART_SLASH_BACKHAND = 0.3f;

    // --- Crowd blow ---
    public static final float BLOW_RADIUS = 0.42f;
    public static final float BLOW_PUSH = 3.2f;
    public static final float BLOW_SCATTER = 1.6f;
    public static final float BLOW_COHESION = 0.15f;
    public static final float BLOW_HOLD = 0.18f;
    public static final float BLOW_FLINCH = 0.5f;
    public static final float BLOW_FLINCH_REACH = 2.2f;
    public static final float BLOW_MELEE = 1.0f;
    public static final float BLOW_THROWN = 0.8f;

    // --- Blast ---
    public static final float BLAST_NEAR = 1.2f;
    /**
     * BLAST_NEAR 1.2 and BLAST_FAR 7.0 are ordered near to far, and BLAST_TEAR_FROM 0.1 sits below
     * BLAST_TEAR_ALL 0.75.
     */
    public static final float BLAST_FAR = 7.0f;
    public static final float BLAST_TEAR_FROM = 0.1f;
    public static final float BLAST_TEAR_ALL = 0.75f;
    public static final float BLAST_FRONT_SPEED = 6.0f;
    public static final float BLAST_SPEED = 6.5f;
    public static final float BLAST_SCATTER = 0.7f;
    public static final float BLAST_LIFT = 4.5f;
    public static final float BLAST_AIR_DRAG = 0.8f;
    public static final float GROUND_WALL_BOUNCE = 0.3f;
    public static final float GROUND_STEP = 0.3f;
    public static final float BLAST_SHAKE = 2.2f;
    public static final float BLAST_SHAKEN_COHESION = 0.3f;
    public static final float BLAST_DOWN_TIME = 2.75f;
    /**
     * BLAST_FREEZE_SHARE at 0.85 is below 1. It sits beside BLAST_DOWN_TIME at 2.75, the longest
     * duration in the blast group.
     */
    public static final float BLAST_FREEZE_SHARE = 0.85f;
    public static final float BLAST_REFORM_SPAN = 0.45f;
    public static final float BLAST_RETURN_SPREAD = 0.35f;
    public static final float BLAST_REFORM_HOP = 3.2f;
    public static final float BLAST_RETURN_COHESION = 0.3f;
    public static final float BLAST_SETTLE_TIME = 1.2f;

    // --- Carry cloud ---
    public static final float CARRY_LIFT_WAVE_SPAN = 0.35f;
    public static final float CARRY_LAG_MAX = 0.45f;
    public static final float CARRY_HOME_RATE = 16.0f;
    public static final float CARRY_WAKE_SPEED = 9.0f;
    public static final float CARRY_TRAIL_SCATTER = 0.45f;
    public static final float CARRY_TRAIL_LOOSENESS = 0.7f;
    public static final float CARRY_VOXEL_FILL = 0.72f;
    public static final float CARRY_BOB = 0.035f;
    public static final float CARRY_SETTLE_REACH = 0.12f;
    /** Parked-target time before the land wave starts. */
    public static final float CARRY_SETTLE_WAIT = 0.8f;
    public static final float CARRY_SETTLE_WAVE_SPAN = 0.3f;
    public static final float CARRY_SETTLE_PIN_TIME = 0.22f;

    // --- Preview ---
    public static final float CARRY_PREVIEW_FILL = 0.7f;
    /**
     * These repeat the literals of GHOST_COLOR and GHOST_GLOW instead of referencing them, so the
     * preview and ghost tints change independently. The denied pair below has its own values.
     */
    public static final int CARRY_PREVIEW_COLOR = 0x80A0D0FF;
    public static final int CARRY_PREVIEW_GLOW = 0xFF3060A0;
    public static final int CARRY_PREVIEW_DENIED = 0x80FF7070;
    public static final int CARRY_PREVIEW_DENIED_GLOW = 0xFF702020;
    public static final int CARRY_SERVER_TIMEOUT = 40;

    // --- Water carry ---
    public static final int CARRY_WATER_MAX_TILES = 2400;
    public static final float CARRY_WATER_VOLUME = 0.55f;
    public static final float CARRY_WATER_LAG_MAX = 0.6f;
    public static final float CARRY_WATER_VOXEL_FILL = 1.15f;
    public static final float CARRY_WATER_COHESION = 0.8f;
    public static final float CARRY_WATER_SAG = 0.82f;
    public static final float CARRY_WATER_WOBBLE = 0.04f;
    public static final float CARRY_WATER_SLOSH_GAIN = 0.05f;
    public static final float CARRY_WATER_SLOSH = 0.3f;
    public static final float CARRY_WATER_SLOSH_DECAY = 1.6f;
    public static final float CARRY_WATER_STRETCH = 0.07f;
    public static final float CARRY_WATER_STRETCH_MAX = 1.4f;
    public static final float CARRY_WATER_GRAVITY = 18.0f;
    public static final float CARRY_WATER_POUR_COHESION = 0.25f;
    public static final float CARRY_WATER_MELT_REACH = 0.45f;
    public static final float CARRY_WATER_MELT_TIME = 0.3f;
    public static final float CARRY_WATER_POURED_SHARE = 0.35f;
    public static final float CARRY_WATER_POUR_WAIT = 1.4f;

    /**
     * MOB_MAX_VOXELS and MOB_ARM_FADE follow the water-carry group with no heading of their own,
     * while MOB_FLOW_TIME sits in the block-cube section.
     */
    public static final int MOB_MAX_VOXELS = 20000;
    public static final float MOB_ARM_FADE = 0.3f;

    // --- Wings ---
    public static final float WING_SPLIT_TIME = 0.3f;
    public static final float WING_MERGE_TIME = 0.15f;
    public static final float WING_THICKNESS = 0.75f;
    public static final float WING_TRAIL = 0.5f;
    public static final float WING_FORM_TIME = 1.3f;
    public static final float WING_FORM_SPAN = 0.6f;
    public static final float WING_UNFORM_TIME = 0.35f;
    public static final float WING_REST_SPREAD = 0.06f;
    public static final float WING_AIR_SPREAD = 0.45f;
    public static final float WING_SPREAD_RATE = 3.5f;
    public static final float WING_POSE_RATE = 6.0f;
    /**
     * Climb runs from 5 to 35 and dive from 25 to 60, each ordered FROM below FULL, so the two
     * ranges overlap between 25 and 35.
     */
    public static final float WING_CLIMB_FROM = 5.0f;
    public static final float WING_CLIMB_FULL = 35.0f;
    public static final float WING_FINGERS = 0.5f;
    public static final float WING_BANK_RATE = 140.0f;
    public static final float WING_BANK = 0.45f;
    public static final float WING_DIVE_FROM = 25.0f;
    public static final float WING_DIVE_FULL = 60.0f;
    public static final float WING_STOOP_STRETCH = 0.3f;
    public static final float WING_BEAT_TIME = 0.6f;
    public static final float WING_ROCKET_BEAT = 1.0f;
    public static final float WING_TAKEOFF_BEAT = 1.15f;
    public static final float WING_WAVE_TIME = 0.4f;
    public static final float WING_WAVE = 1.0f;
    public static final float WING_FLARE_AHEAD = 8.0f;
    public static final float WING_FLARE_RISE = 0.12f;
    public static final float WING_FLARE_HOLD = 0.3f;
    public static final float WING_FLARE_FALL = 0.5f;
    public static final float WING_BREATH = 0.035f;
    public static final float WING_BREATH_RATE = 1.2f;
    public static final float WING_AIR_FLAP = 0.32f;
    public static final float WING_AIR_FLAP_RATE = 6.5f;
    public static final float WING_GLIDE_FLAP = 0.07f;
    public static final float WING_GLIDE_FLAP_RATE = 1.5f;

    // --- Cooling and shimmer ---
    public static final float WING_COOL_TIME = 0.75f;
    public static final float WING_REST_GLOW = 0.06f;
    public static final float WING_SHIMMER = 0.32f;
    public static final float WING_SHIMMER_RATE = 0.45f;
    public static final float WING_SELF_LIGHT = 0.35f;
    /**
     * This is written with six hex digits, so its top byte is zero, unlike the eight-digit GHOST_
     * and CARRY_PREVIEW_ values. The same holds for WING_GLOW_COLOR and both ASCENSION colours.
     */
    public static final int WING_HOT_COLOR = 0xFFFFFF;
    public static final int WING_GLOW_COLOR = 0xFFF0C8;

    // --- Ascension cutscene ---
    public static final float ASCENSION_TIME = 9.0f;
    public static final float ASCENSION_DARK_IN = 1.6f;
    public static final float ASCENSION_DARK_OUT_FROM = 6.8f;
    public static final float ASCENSION_CLOUDS_IN = 2.0f;
    public static final float ASCENSION_CLOUDS_OUT_FROM = 6.6f;
    public static final float ASCENSION_HOLE_FROM = 1.5f;
    public static final float ASCENSION_HOLE_TO = 2.8f;
    public static final float ASCENSION_HOLE_CLOSE_FROM = 6.3f;
    /**
     * Closing mirrors opening: the hole closes from 6.3 to 7.9, the beam fades from 6.4 to 7.9 and
     * set-down runs from 6.2 to 7.8. All of these, along with dark and cloud fade-outs at 6.8 and
     * 6.6, start after the wings window ends at 6.0.
     */
    public static final float ASCENSION_HOLE_CLOSE_TO = 7.9f;
    public static final float ASCENSION_BEAM_FROM = 1.9f;
    public static final float ASCENSION_BEAM_TO = 2.8f;
    public static final float ASCENSION_BEAM_DESCENT = 0.9f;
    public static final float ASCENSION_BEAM_OUT_FROM = 6.4f;
    public static final float ASCENSION_BEAM_OUT_TO = 7.9f;
    public static final float ASCENSION_RISE_FROM = 2.6f;
    public static final float ASCENSION_RISE_TO = 4.8f;
    public static final float ASCENSION_SET_DOWN_FROM = 6.2f;
    public static final float ASCENSION_SET_DOWN_END = 7.8f;
    public static final float ASCENSION_HALO_FROM = 3.2f;
    public static final float ASCENSION_HALO_TO = 4.6f;
    public static final float ASCENSION_HALO_OUT_FROM = 7.6f;
    public static final float ASCENSION_HALO_OUT_TO = 8.6f;
    public static final float ASCENSION_WINGS_FROM = 4.4f;
    public static final float ASCENSION_WINGS_TO = 6.0f;
    public static final float ASCENSION_WINGS_GROW = 0.8f;
    /**
     * ASCENSION_BEAT_AT at 5.9 lies just inside the wings window of 4.4 to 6.0.
     */
    public static final float ASCENSION_BEAT_AT = 5.9f;
    public static final float ASCENSION_CUT_TIME = 0.6f;
    public static final float ASCENSION_INTERRUPT_MOVE = 0.3f;
    public static final float ASCENSION_INTERRUPT_GRACE = 0.5f;
    public static final float ASCENSION_HEIGHT = 2.6f;
    public static final float ASCENSION_BOB = 0.06f;
    public static final float ASCENSION_BOB_RATE = 1.6f;
    public static final float ASCENSION_CLOUD_BASE = 26.0f;
    public static final float ASCENSION_CLOUD_THICKNESS = 11.0f;
    public static final float ASCENSION_CLOUD_RADIUS = 70.0f;
    /** Hole: visible disk radius, blocks. */
    public static final float ASCENSION_HOLE_RADIUS = 7.0f;
    public static final float ASCENSION_BEAM_RADIUS = 2.4f;
    /**
     * DARK_NEAR 40 and DARK_FAR 110 are ordered near to far, and both exceed ASCENSION_CLOUD_BASE
     * of 26.
     */
    public static final float ASCENSION_DARK_NEAR = 40.0f;
    public static final float ASCENSION_DARK_FAR = 110.0f;

    // --- Ascension halo and motes ---
    public static final float ASCENSION_HALO_RADIUS = 0.3f;
    public static final float ASCENSION_HALO_HEIGHT = 0.28f;
    public static final int ASCENSION_HALO_VOXELS = 44;
    public static final float ASCENSION_HALO_SPIN = 0.12f;
    public static final int ASCENSION_MOTES = 90;
    public static final int ASCENSION_HALO_COLOR = 0xFFC23C;
    public static final int ASCENSION_LIGHT_COLOR = 0xFFF2D6;

    // --- Smother ---
    public static final int SMOTHER_HOLD_TICKS = 10;
    /**
     * SMOTHER_HOLD_TICKS and SMOTHER_HURT_GRACE are both 10 as separate ints.
     */
    public static final int SMOTHER_HURT_GRACE = 10;
    /**
     * This is the only double in the class; every other value is a float or an int. Assigning an
     * expression that uses it to a float needs an explicit cast.
     */
    public static final double SMOTHER_PULL_SPEED = 0.6;
    public static final float SMOTHER_BLEND_TIME = 0.6f;
    public static final float SMOTHER_LAYER = 1.0f;
    public static final float SMOTHER_SQUEEZE = 0.7f;
    public static final float SMOTHER_SQUEEZE_TIME = 0.5f;
    public static final float SMOTHER_BREATH = 0.012f;
    public static final float SMOTHER_BREATH_RATE = 4.0f;
    public static final float SMOTHER_COVER = 0.95f;
    public static final float SMOTHER_MAX_COVER = 2.4f;

    // --- Skill casts ---
    public static final float SKILL_HOLD_TIME = 1.1f;
    public static final float SKILL_DRAIN_RATE = 3.0f;
    /**
     * The orb rate runs from 18 to 70. The tick pair after it is named the other way round, since
     * SKILL_TICK_SLOW at 0.17 is larger than SKILL_TICK_FAST at 0.05.
     */
    public static final float SKILL_ORB_RATE_MIN = 18.0f;
    public static final float SKILL_ORB_RATE_MAX = 70.0f;
    public static final float SKILL_ORB_FLIGHT = 0.45f;
    public static final float SKILL_TICK_SLOW = 0.17f;
    public static final float SKILL_TICK_FAST = 0.05f;
    /**
     * SKILL_BURST_BITS is an int count of 34. SKILL_BURST_SPEED at 110.0 is the largest value
     * named SPEED in this class.
     */
    public static final int SKILL_BURST_BITS = 34;
    public static final float SKILL_BURST_SPEED = 110.0f;
    public static final float SKILL_BURST_LIFE = 0.9f;
}
