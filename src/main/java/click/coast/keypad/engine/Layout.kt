package click.coast.keypad.engine

/**
 * Arithmetic key-grid layout. Every key slab is positioned and sized from a [Spec].
 * Portrait and landscape differ only in the inputs ([Posture], width/height), never in which
 * geometry applies; there is one solver per [Mode].
 */
object Layout {

    /** Which layout shape the solver produces. */
    enum class Posture { FOLDED_PORTRAIT, FOLDED_LANDSCAPE, OPEN_PORTRAIT, OPEN_LANDSCAPE }

    /** Hand cycle rotates LEFT → CENTER → RIGHT → LEFT; [nextHand] is the canonical step. */
    enum class Hand { LEFT, CENTER, RIGHT }

    /** Key grid kind: the 3-column phone keypad or the 10-column QWERTY board. */
    enum class Mode { KEYPAD, QWERTY }

    /**
     * Open-posture predicate. Uses [smallestWidthDp] (`min(w,h) >= OPEN_SMALLEST_WIDTH_DP`) so the
     * open-vs-folded decision is rotation-invariant, not width-vs-height. Passing `-1` falls back
     * to `min(w,h)`.
     */
    const val OPEN_SMALLEST_WIDTH_DP = 480

    /** QWERTY per-key width: ideal, floor and cap. */
    const val QWERTY_KEY_DP = 34
    const val QWERTY_KEY_MIN_DP = 26
    const val QWERTY_KEY_MAX_DP = 44

    /**
     * Keypad per-key width: ideal, floor and cap. [MIN_TWO_LINE_KEY_DP] is the key height below
     * which the digit+letter sub-labels stop fitting.
     */
    const val KEYPAD_KEY_DP = 118
    const val KEYPAD_KEY_MIN_DP = 92
    const val KEYPAD_KEY_MAX_DP = 132
    const val MIN_TWO_LINE_KEY_DP = 38

    /** Fixed inter-key gap. */
    const val GAP_DP = 4
    /** Fixed outer margin. */
    const val EDGE_DP = 4

    /** Fraction of console height the keypad block may occupy, in portrait and in landscape. */
    const val MAX_HEIGHT_FRACTION = 0.52
    const val MAX_HEIGHT_FRACTION_LANDSCAPE = 0.42
    const val LANDSCAPE_HEIGHT_DP = 420
    /** Minimum side panel width below which the side panel is not shown. */
    const val SIDE_PANEL_MIN_DP = 190

    /**
     * Posture classification. Open-vs-folded is [smallestWidthDp]-driven and
     * rotation-invariant: open on either orientation iff `min(w,h) >= OPEN_SMALLEST_WIDTH_DP`.
     * Pass `smallestWidthDp = -1` to fall back to `min(w,h)`.
     */
    fun postureOf(widthDp: Int, heightDp: Int, smallestWidthDp: Int = -1): Posture {
        // A positive smallestWidthDp wins over the current width and height, so rotating the
        // surface never flips open versus folded; zero or -1 means use min(w,h).
        val open = (if (smallestWidthDp > 0) smallestWidthDp else minOf(widthDp, heightDp)) >= OPEN_SMALLEST_WIDTH_DP
        // Equal width and height counts as portrait.
        val landscape = widthDp > heightDp
        return when {
            open && landscape -> Posture.OPEN_LANDSCAPE
            open -> Posture.OPEN_PORTRAIT
            landscape -> Posture.FOLDED_LANDSCAPE
            else -> Posture.FOLDED_PORTRAIT
        }
    }

    /** Surface dimensions + chosen mode + handedness + posture + demanded row count → one [Spec]. */
    data class Spec(
        val mode: Mode,
        val hand: Hand,
        val posture: Posture,
        val blockWidthDp: Int,
        val offsetLeftDp: Int,
        val keyWidthDp: Int,
        val keyHeightDp: Int,
        val sidePanelWidthDp: Int,
        val sidePanelOnLeft: Boolean,
        /** Row count of the active slab in this mode — 4 for QWERTY, 5 for the phone keypad by default. */
        val rows: Int,
    ) {
        /** The side panel is shown when [sidePanelWidthDp] >= [SIDE_PANEL_MIN_DP]. */
        val showSidePanel: Boolean get() = sidePanelWidthDp >= SIDE_PANEL_MIN_DP

        /** Total slab height `rows × (keyH + GAP) + GAP`. */
        val totalHeightDp: Int get() = rows * (keyHeightDp + GAP_DP) + GAP_DP

        /** Right edge of the key block: `offsetLeft + block width`. */
        val offsetRightDp: Int get() = offsetLeftDp + blockWidthDp

        /** Whether keys render with two-line labels; key height decides. */
        val twoLineLabels: Boolean get() = keyHeightDp >= MIN_TWO_LINE_KEY_DP

        /** Occupied width: block plus side panel when the panel shows, otherwise left offset plus block. */
        val occupiedWidthDp: Int get() = if (showSidePanel) blockWidthDp + sidePanelWidthDp else offsetLeftDp + blockWidthDp
    }

    /**
     * The arithmetic solver: (width, height, mode, hand, rows) → [Spec].
     *
     * [chromeDp] is the non-keypad chrome subtracted from the height budget before picking a
     * key height.
     *
     * Height rule: the keypad slab is capped to [MAX_HEIGHT_FRACTION] (or
     * [MAX_HEIGHT_FRACTION_LANDSCAPE]) of console height, minus [chromeDp]; key height shrinks
     * to fit, down to a floor of 28 dp.
     */
    fun solve(
        widthDp: Int,
        heightDp: Int,
        mode: Mode,
        hand: Hand,
        rows: Int = if (mode == Mode.KEYPAD) 5 else 4,
        smallestWidthDp: Int = -1,
        chromeDp: Int = 0,
    ): Spec {
        val posture = postureOf(widthDp, heightDp, smallestWidthDp)

        // The 120 dp floor keeps slot arithmetic positive on very narrow surfaces.
        val usableW = (widthDp - EDGE_DP * 2).coerceAtLeast(120)
        val cols = if (mode == Mode.KEYPAD) 3 else 10
        val idealKeyW = if (mode == Mode.KEYPAD) KEYPAD_KEY_DP else QWERTY_KEY_DP
        val minKeyW = if (mode == Mode.KEYPAD) KEYPAD_KEY_MIN_DP else QWERTY_KEY_MIN_DP
        val maxKeyW = if (mode == Mode.KEYPAD) KEYPAD_KEY_MAX_DP else QWERTY_KEY_MAX_DP

        // Width fill: keys fill toward their per-mode cap; slot = keyW + GAP.
        val slotAvailW = usableW / cols
        // KEYPAD at 400 dp wide: usableW 392, slot 130, keyW = min(118, 126) = 118, block 366,
        // slack 26.
        var keyW = minOf(idealKeyW, slotAvailW - GAP_DP).coerceAtMost(maxKeyW)
        // The floor is the mode minimum unless the slot is narrower, and never below 16; e.g.
        // QWERTY at 200 dp usable gives slot 19, so keyW is 16 and the block overflows the usable
        // width.
        keyW = keyW.coerceAtLeast(minOf(minKeyW, slotAvailW - GAP_DP).coerceAtLeast(16))
        val slotW = keyW + GAP_DP
        val blockW = cols * slotW
        // Clamped at zero because the block can exceed usableW when the 16 dp floor applies, which
        // would otherwise make offsets and the side panel negative.
        val slack = (usableW - blockW).coerceAtLeast(0)

        // Leftover width is placed according to the hand: none on the left, all, or half.
        val offsetLeftDp =
            EDGE_DP + when (hand) {
                // With the example slack of 26, RIGHT puts the block at 30, CENTER at 17.
                Hand.LEFT -> 0; Hand.RIGHT -> slack; Hand.CENTER -> slack / 2
            }

        // Side panel takes the slack beside the block for one-handed layouts; none when centered.
        val sidePanelW =
            when (hand) {
                Hand.CENTER -> 0
                // One EDGE_DP of the slack is kept as a margin between block and panel, so panels
                // under SIDE_PANEL_MIN_DP are computed but hidden by showSidePanel.
                Hand.LEFT, Hand.RIGHT -> (slack - EDGE_DP).coerceAtLeast(0)
            }

        // Base key height: landscape is shorter; portrait keypad keys are taller than QWERTY.
        var keyH = when (posture) {
            Posture.OPEN_LANDSCAPE -> 42
            Posture.FOLDED_LANDSCAPE -> 42
            else -> if (mode == Mode.KEYPAD) 52 else 46
        }
        val isLandscape = posture == Posture.FOLDED_LANDSCAPE || posture == Posture.OPEN_LANDSCAPE
        val fraction = if (isLandscape) MAX_HEIGHT_FRACTION_LANDSCAPE else MAX_HEIGHT_FRACTION
        // The budget can go negative when chromeDp is large; the 28 dp floor below still applies.
        val gridBudget = (heightDp * fraction).toInt() - chromeDp
        // gridBudget = rows·(keyH+GAP) + GAP → solve keyH, clamped up to a 28 dp floor.
        val needed = rows * (keyH + GAP_DP) + GAP_DP
        // Portrait keypad, height 600, 5 rows: budget 312, needed 284, so 52 stays; at height 500
        // the budget is 260 and keyH becomes (256 / 5) - 4 = 47.
        if (needed > gridBudget) keyH = ((gridBudget - GAP_DP) / rows - GAP_DP).coerceAtLeast(28)

        return Spec(
            mode = mode,
            hand = hand,
            posture = posture,
            blockWidthDp = blockW,
            offsetLeftDp = offsetLeftDp,
            keyWidthDp = keyW,
            keyHeightDp = keyH,
            sidePanelWidthDp = sidePanelW,
            sidePanelOnLeft = hand == Hand.RIGHT,
            rows = rows,
        )
    }

    /** Cycle the demanded handedness LEFT → CENTER → RIGHT → LEFT. */
    fun nextHand(h: Hand): Hand = when (h) {
        Hand.LEFT -> Hand.CENTER; Hand.CENTER -> Hand.RIGHT; Hand.RIGHT -> Hand.LEFT
    }
}
