/*
 * Builds and drives an input method's keyboard as one vertical LinearLayout: a candidate strip on
 * top, then a body holding the digit keypad or letter board, an emoji panel, and engineering keys
 * either beside the board or in rows above it. rebuild recomputes the geometry with Layout.solve
 * and rebuilds everything, while layoutBody rebuilds only the body from the view's own flags
 * (emoji open, shift, engineering shown, Ctrl/Alt latched). Every key reports through Callbacks,
 * and the owner pushes state back in with bind, showCandidates and onFieldChanged. The strip and
 * status label survive rebuilds, while keys are recreated each time and read their labels from
 * session and prefs as they are built.
 */
package click.coast.keypad.ime

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.TextView
import click.coast.keypad.engine.Candidate
import click.coast.keypad.engine.CaseMode
import click.coast.keypad.engine.Emoji
import click.coast.keypad.engine.EngineeringRow
import click.coast.keypad.engine.Entry
import click.coast.keypad.engine.InputMode
import click.coast.keypad.engine.Keymap
import click.coast.keypad.engine.Layout
import click.coast.keypad.engine.Session

/**
 * The whole keyboard as one view tree, rebuilt when hand, mode or screen geometry change.
 *
 * Modes
 *   KEYPAD  a 3x4 digit block under an action row
 *   QWERTY  a full letter board
 *   EMOJI   replaces the board while open, with category tabs
 * The engineering keys sit in a side panel when the layout has room for one, or above
 * the board. The row on top is the candidate strip; tapping a candidate commits it.
 */
class KeypadView(
    context: Context,
    private val prefs: Prefs,
    private val cb: Callbacks,
) : LinearLayout(context) {

    /**
     * Key handlers report through these methods and never edit text themselves; apart from its own
     * display flags, the view changes only prefs.hand, prefs.mode and the recent-emoji list.
     */
    interface Callbacks {
        fun onLetter(letter: Char)            // qwerty letter key
        fun onLetterDirect(letter: Char)      // long-press pick of an exact letter
        fun onKey(key: Char)                  // bare digit
        fun onSwipe(pathDigits: String)       // path: one word, or a digit run
        fun onCycle()
        fun onCommit(index: Int)              // candidate strip
        fun onAddWord()
        fun onBackspace()
        fun onSpace()
        fun onEnter()
        fun onText(text: String)
        fun onPair(open: String, close: String)
        fun onEmoji(emoji: String)
        fun onKeyEvent(keyCode: Int, metaState: Int)
        fun onCycleMode()
        fun onSwitchKeyboard()
        fun onPickKeyboard()
        fun onCycleCase()
        fun onOpenSettings()
        fun onLayoutChanged()
    }

    /**
     * Set by rebuild, which init calls, so every builder below can read it; it is replaced only by
     * rebuild, not by layoutBody.
     */
    private lateinit var spec: Layout.Spec

    /**
     * Null until bind; until then caseLabel gives "Abc", modeLabel gives "T9" and the status hint
     * reads "12 Keys".
     */
    private var session: Session? = null
    /**
     * While true, layoutBody shows the emoji panel in place of the board and builds no side panel
     * or engineering rows.
     */
    private var showEmoji = false
    /**
     * Only changes the layout when there is no side panel; it stays on until toggleEngineering
     * clears it.
     */
    private var showEngineering = false
    /**
     * One-shot shift for the letter board: letterKey clears it after a single letter.
     */
    private var shifted = false
    /**
     * Ctrl and Alt latches are set by modifier keys and cleared by fire after the next key event.
     */
    private var ctrlLatched = false
    private var altLatched = false

    /**
     * Long-lived across rebuilds: buildCandidateStrip detaches it and re-parents it without
     * clearing it, so shown candidates survive a rebuild.
     */
    private val candidateStrip = LinearLayout(context)
    /** The strip's status line: hints and field state. */
    private val statusLabel = TextView(context)
    /**
     * Counts onFieldChanged calls; once it reaches HINT_SWIPE_TIMES the swipe hint gives way to
     * the long-press hint.
     */
    private var hintsShown = 0
    private lateinit var body: LinearLayout
    private var keypadGrid: KeypadGrid? = null
    private var emojiPanel: View? = null
    /**
     * Holds the engineering rows only while they sit above the body, so the next layoutBody can
     * remove them from the root.
     */
    private var engineeringPanel: View? = null

    /**
     * ground also serves as the text colour on accent-filled backgrounds, as on a selected chip or
     * a latched modifier.
     */
    private val ink = Color.parseColor("#E9E4DB")
    private val inkSoft = Color.parseColor("#948C82")
    private val ground = Color.parseColor("#14120F")
    private val keyBg = Color.parseColor("#252119")
    private val keyAlt = Color.parseColor("#1C1915")
    private val accent = Color.parseColor("#1FD2EC")
    private val spark = Color.parseColor("#E0A33C")

    /**
     * Kotlin runs this after the fields above it are set; rebuild reads the colours, strip views
     * and counters, so these must stay declared above this block.
     */
    init {
        orientation = VERTICAL
        setBackgroundColor(ground)
        // pad the bottom by the navigation bar inset and rebuild when it changes
        setOnApplyWindowInsetsListener { v, insets ->
            val nav = insets.getInsets(WindowInsets.Type.navigationBars())
            // The inset is applied as bottom padding on every dispatch, even when no rebuild
            // follows.
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, nav.bottom)
            // Rebuilds only when the inset differs from the value now in use, whether measured or
            // taken from the dimen; posting moves the rebuild out of the inset dispatch pass.
            // Returning insets unchanged passes them on.
            if (nav.bottom != getNavInsetPx()) { navInsetPx = nav.bottom; post { rebuild() } }
            insets
        }
        rebuild()
    }

    /**
     * Declared after init, so its null initializer runs after the first rebuild; it is null at
     * that point either way.
     */
    private var navInsetPx: Int? = null
    private fun getNavInsetPx(): Int {
        // A measured inset wins once one has arrived, 0 included. Until then the platform's
        // navigation_bar_height dimen stands in, and 0 is used when that dimen is missing.
        navInsetPx?.let { return it }
        val id = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }

    /** Rebuilds the strip and the body from the current prefs and screen size. */
    fun rebuild() {
        // Drops the strip, any engineering rows and the body; the strip's long-lived views are
        // re-parented by buildCandidateStrip.
        removeAllViews()
        val cfg = resources.configuration
        // Converts the pixel inset to dp for Layout.solve. For example, 126 px at density 3.0
        // gives 42 dp, so the last argument becomes 42 + 46 + 44 + 10 = 142.
        val navDp = (getNavInsetPx() / resources.displayMetrics.density).toInt()
        // spec must be replaced before layoutBody, which reads its mode, block width, offsets and
        // side-panel flags.
        spec = Layout.solve(
            cfg.screenWidthDp,
            cfg.screenHeightDp,
            prefs.mode,
            prefs.hand,
            4,
            cfg.smallestScreenWidthDp,
            navDp + STRIP_HEIGHT_DP + ACTION_ROW_DP + GAP_SLACK_DP,
        )
        // The strip is always the first child of the root.
        addView(buildCandidateStrip())
        body = LinearLayout(context).apply {
            orientation = HORIZONTAL
            layoutParams = LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        }
        // The body must be the last child: layoutBody removes it with removeViewAt(childCount - 1)
        // to slot the engineering rows in above it.
        addView(body)
        layoutBody()
    }

    fun bind(session: Session) {
        this.session = session
        // The keys and the status line were built before there was a session to label them.
        rebuild()
        // Fills the strip from the session; addable keeps its blank default, so no add-word chip
        // appears.
        showCandidates(session.candidates, session.selection)
    }

    /**
     * Rebuilds only the body, keeping the strip and spec, for changes made inside the keyboard
     * such as emoji, shift or latches.
     */
    private fun layoutBody() {
        body.removeAllViews()
        // The old panels belong to the previous body, but for engineering rows above it, which
        // leave the root here. Clearing the references keeps them from pointing at detached views.
        emojiPanel = null
        // Engineering rows above the body are children of the root, not of the body, so clearing
        // the body does not remove them.
        engineeringPanel?.let { detach(it) }
        engineeringPanel = null

        // Returning early leaves out the board, side panel and engineering rows while the emoji
        // panel is open.
        if (showEmoji) {
            body.addView(buildEmojiPanel(), LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            return
        }

        // Chooses by spec.mode, so a change to prefs.mode appears only after rebuild runs
        // Layout.solve again.
        val board: View = if (spec.mode == Layout.Mode.KEYPAD) buildKeypad() else buildQwerty()
        // When the layout has a side panel it is built whether or not showEngineering is set.
        val sidePanel: View? = if (spec.showSidePanel) buildSidePanel() else null
        // The board keeps a fixed width in dp, and a side panel takes whatever width is left
        // through its weight of 1.
        val blockLp = LayoutParams(dp(spec.blockWidthDp), WRAP_CONTENT)

        when {
            sidePanel == null -> {
                // a spacer moves the block to its left offset
                val left = spec.offsetLeftDp - Layout.EDGE_DP
                // The spacer is offsetLeftDp minus Layout.EDGE_DP wide; if the offset exceeds
                // EDGE_DP by 30 dp, a 30 dp spacer is added, and a zero or negative difference
                // adds none.
                if (left > 0) body.addView(View(context), LayoutParams(dp(left), 1))
                body.addView(board, blockLp)
            }
            spec.sidePanelOnLeft -> {
                val panelLp = LayoutParams(0, WRAP_CONTENT).apply { weight = 1f }
                body.addView(sidePanel, panelLp)
                body.addView(board, blockLp)
            }
            else -> {
                body.addView(board, blockLp)
                body.addView(sidePanel, LayoutParams(0, WRAP_CONTENT).apply { weight = 1f })
            }
        }

        // Reorders the root to strip, rows, body by taking the body off the end, adding the rows
        // and putting the body back.
        if (showEngineering && !spec.showSidePanel) {
            // no side panel: the engineering rows go above the body
            removeViewAt(childCount - 1)
            addView(buildEngineeringRows().also { engineeringPanel = it })
            addView(body)
        }
    }

    // --- candidate strip ------------------------------------------------------

    private fun buildCandidateStrip(): View {
        // Both views may still be attached from the previous build, and Android throws when a view
        // with a parent is added again.
        detach(candidateStrip)
        // If the status label was showing, detaching it leaves the strip empty, and the childCount
        // check below puts it back; if candidates were showing, they stay.
        detach(statusLabel)

        val row = LinearLayout(context).apply {
            orientation = HORIZONTAL
            layoutParams = LayoutParams(MATCH_PARENT, dp(STRIP_HEIGHT_DP))
            gravity = Gravity.CENTER_VERTICAL
        }

        row.addView(iconKey("⚙", accent, dp(40)) { cb.onOpenSettings() })
        // Tap switches to the next keyboard, and a long press opens the keyboard picker.
        row.addView(iconKey("⌨", ink, dp(40)) { cb.onSwitchKeyboard() }
            .apply { setOnLongClickListener { cb.onPickKeyboard(); true } })

        val scroll = HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false
            // Weight 1 lets the scrolling candidate area take all the width between the icon keys.
            layoutParams = LayoutParams(0, MATCH_PARENT, 1f)
        }
        candidateStrip.orientation = HORIZONTAL
        candidateStrip.gravity = Gravity.CENTER_VERTICAL
        // the status line sits in the strip until candidates replace it
        statusLabel.apply {
            // A rebuild resets the text and colour, so a message set by onFieldChanged lasts only
            // until the next rebuild or field change.
            text = hintForState()
            setTextColor(inkSoft)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            setPadding(dp(12), 0, dp(12), 0)
            maxLines = 1
        }
        if (candidateStrip.childCount == 0) candidateStrip.addView(statusLabel)
        scroll.addView(candidateStrip)
        row.addView(scroll)

        // Cycles the hand in prefs and leaves the relayout to the owner through onLayoutChanged;
        // the glyph is read only when the strip is built.
        row.addView(iconKey(handGlyph(), spark, dp(40)) {
            prefs.hand = Layout.nextHand(prefs.hand)
            cb.onLayoutChanged()
        })
        return row
    }

    private fun handGlyph() = when (prefs.hand) {
        Layout.Hand.LEFT -> "◀"
        Layout.Hand.CENTER -> "◆"
        Layout.Hand.RIGHT -> "▶"
    }

    fun showCandidates(candidates: List<Candidate>, selected: Int, addable: String = "") {
        // Each call replaces the strip's contents completely.
        candidateStrip.removeAllViews()
        // the add-word chip comes before the candidates
        if (addable.isNotBlank()) {
            // The chip is not counted in candidate indices, so onCommit(i) always refers to the
            // position in candidates.
            candidateStrip.addView(
                chip("+ add \"$addable\"", spark, bold = true) {
                    cb.onAddWord()
                },
            )
        }
        // With candidates empty but an addable word, only the add-word chip shows.
        if (candidates.isEmpty() && addable.isBlank()) {
            // nothing to show: the status line takes the strip back
            candidateStrip.addView(statusLabel)
            return
        }
        candidates.forEachIndexed { i, c ->
            val fg = when {
                // Emoji are checked first, so their tag never affects the colour.
                c.isEmoji -> ink
                c.tag == Entry.Tag.ENGINEERING -> spark
                c.tag == Entry.Tag.SLANG -> accent
                c.tag == Entry.Tag.VULGAR -> inkSoft
                else -> ink
            }
            // A selected index outside the list highlights no chip.
            candidateStrip.addView(
                chip(c.word, fg, i == selected, large = c.isEmoji) { cb.onCommit(i) },
            )
        }
    }

    private fun chip(
        label: String, colour: Int, selected: Boolean = false,
        bold: Boolean = false, large: Boolean = false,
        onClick: () -> Unit,
    ): View = TextView(context).apply {
        text = label
        // A selected chip inverts: ground-coloured bold text on a rounded accent background.
        setTextColor(if (selected) ground else colour)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, if (large) 20f else 17f)
        typeface = if (bold || selected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        setPadding(dp(13), dp(5), dp(13), dp(5))
        if (selected) background = rounded(accent, 5)
        setOnClickListener { onClick() }
    }

    /** The status line's hint for the current session state. */
    private fun hintForState(): String = when {
        // Checks run in order: no session, then ABC, then NUM, then caps; only after those does
        // the counter choose between the swipe and long-press hints.
        session == null -> "12 Keys"
        session!!.mode == InputMode.ABC ->
            "ABC — tap a key twice for its 2nd letter"
        session!!.mode == InputMode.NUM ->
            "123 — digits go straight in"
        session!!.caseMode == CaseMode.UPPER ->
            "CAPS ON — tap Abc to turn it off"
        // hintsShown starts at 0, so the swipe hint shows for the first 12 field changes and the
        // long-press hint from the 13th.
        hintsShown < HINT_SWIPE_TIMES ->
            "swipe across the keys to type a whole word"
        else ->
            "hold a key for one exact letter"
    }

    /** Updates the status line for the current field; code fields open the engineering keys. */
    fun onFieldChanged(privateField: Boolean, codeMode: Boolean, dictionaryReady: Boolean) {
        // Counts every field change, including loading, private and code fields whose message
        // hides the hint.
        hintsShown++
        statusLabel.text = when {
            // Loading takes priority over private, and private over code.
            !dictionaryReady -> "loading dictionary…"
            privateField -> "PRIVATE — nothing is learned here"
            codeMode -> "CODE — engineering words first, no autocaps"
            else -> hintForState()
        }
        // Only private fields turn the status line spark-coloured; every other case resets it to
        // inkSoft.
        statusLabel.setTextColor(if (privateField) spark else inkSoft)
        // Turns the flag on at most once while it is off and redraws the body; leaving the code
        // field does not turn it off.
        if (codeMode && !showEngineering && spec.showSidePanel) {
            showEngineering = true
            layoutBody()
        }
    }

    // --- keypad mode ----------------------------------------------------------

    private fun buildKeypad(): View {
        // The action row is added first, then three letter rows, then the bottom row, all inside
        // the grid.
        val col = KeypadGrid(context, onSwipe = { cb.onSwipe(it) }).apply {
            layoutParams = LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            addView(buildActionRow())

            val rows = listOf(
                listOf('1' to "", '2' to "ABC", '3' to "DEF"),
                listOf('4' to "GHI", '5' to "JKL", '6' to "MNO"),
                listOf('7' to "PQRS", '8' to "TUV", '9' to "WXYZ"),
            )
            for (r in rows) {
                // Letters show under digits only when the spec asks for two-line labels.
                addView(row(r.map { (d, letters) ->
                    digitKey(d, if (spec.twoLineLabels) letters else "")
                }))
            }
            // Bottom row: "next" cycles candidates, 0 sits in the middle, and the mode key goes on
            // the right.
            addView(row(listOf(
                actionKey("next", inkSoft) { cb.onCycle() },
                digitKey('0', if (spec.twoLineLabels) "SPACE" else ""),
                modeKey(),
            )))
            // key boxes can only be read once the keys have been laid out
            post { measureKeyBoxes { it.tag as? Char } }
        }
        // Only buildKeypad sets this reference; building the letter board or emoji panel leaves it
        // unchanged.
        keypadGrid = col
        return col
    }

    /**
     * Six keys share the row equally by weight: case, emoji, engineering, hand, backspace and
     * enter.
     */
    private fun buildActionRow(): View = LinearLayout(context).apply {
        orientation = HORIZONTAL
        layoutParams = LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        fun add(view: View) = addView(view)
        add(signKey(caseLabel(), spark) { cb.onCycleCase() })
        add(actionKey("🙂", ink) { toggleEmoji() })
        // Engineering toggles through a full rebuild, unlike emoji, which only redraws the body.
        add(actionKey("#⚙", accent) { toggleEngineering() })
        add(actionKey(handGlyph(), spark) {
            prefs.hand = Layout.nextHand(prefs.hand); cb.onLayoutChanged()
        })
        // Backspace fires at once and repeats while held.
        add(repeatKey("⌫", spark) { cb.onBackspace() })
        add(actionKey("↵", accent) { cb.onEnter() })
    }

    /**
     * A null session or any case other than LOWER and UPPER shows "Abc".
     */
    private fun caseLabel() = when (session?.caseMode) {
        CaseMode.LOWER -> "abc"
        CaseMode.UPPER -> "ABC"
        else -> "Abc"
    }

    private fun modeLabel() = when (session?.mode) {
        InputMode.ABC -> "ABC"
        InputMode.NUM -> "123"
        else -> "T9"
    }

    /** The mode button shows the current mode. */
    private fun modeKey() = baseKey(modeLabel(), accent, keyAlt,
        height = keyHeight()).apply {
        // Sized with keyHeight, unlike the other action keys, so it matches the digit keys in its
        // row.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        setOnClickListener { cb.onCycleMode() }
    }

    /**
     * Fixed at 40 dp, so heightScale does not resize action keys.
     */
    private fun actionKey(label: String, colour: Int, onClick: () -> Unit) =
        baseKey(label, colour, keyAlt, height = dp(40)).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setOnClickListener { onClick() }
        }

    /** Fires on press, then repeats while held, each repeat a little sooner. */
    private fun repeatKey(label: String, colour: Int, onFire: () -> Unit): View {
        val btn = baseKey(label, colour, keyAlt, height = dp(40)).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        }
        // Shared by the runnable and the touch listener, and reset to FIRST_REPEAT_MS on every
        // press.
        var interval = FIRST_REPEAT_MS
        val again = object : Runnable {
            override fun run() {
                onFire()
                // Each repeat shrinks the delay by 18%: after the 400 ms hold, the delays run 106,
                // 86, 70, 57 and 46 ms, then stay at the 38 ms floor, since 46 × 0.82 truncates to
                // 37.
                interval = (interval * 0.82f).toInt().coerceAtLeast(MIN_REPEAT_MS)
                btn.postDelayed(this, interval.toLong())
            }
        }
        // Returning true on down consumes the gesture, so no click listener applies; moves return
        // false and let the repeat continue.
        btn.setOnTouchListener { v, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Pressed state is set by hand because the touch is consumed here.
                    v.isPressed = true; onFire(); interval = FIRST_REPEAT_MS
                    btn.postDelayed(again, HOLD_BEFORE_REPEAT_MS.toLong()); true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Cancel is handled with up so a gesture stolen by a parent still stops the
                    // repeat.
                    v.isPressed = false; btn.removeCallbacks(again); true
                }
                else -> false
            }
        }
        return btn
    }

    private fun signKey(label: String, colour: Int, onClick: () -> Unit) =
        baseKey(label, colour, keyAlt, height = dp(40)).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            setOnClickListener { onClick() }
        }

    // --- qwerty mode ----------------------------------------------------------

    private fun buildQwerty(): View {
        val col = column()
        val rows = listOf("qwertyuiop", "asdfghjkl", "zxcvbnm")
        rows.forEachIndexed { i, letters ->
            val keys = mutableListOf<View>()
            // Shift and backspace frame only the third row.
            if (i == 2) keys += key("⇧", spark, keyAlt, 1f, 13f) {
                // Redraws the body so letter labels change case.
                shifted = !shifted; layoutBody()
            }
            // The key both shows and sends the uppercased letter while shifted.
            for (c in letters) keys += letterKey(if (shifted) c.uppercaseChar() else c)
            if (i == 2) keys += key("⌫", spark, keyAlt, 1f, 13f) { cb.onBackspace() }
            col.addView(row(keys))
        }
        col.addView(
            row(
                listOf(
                    key("123", accent, keyAlt, 1f, 13f) {
                        // Takes effect when the owner's relayout runs rebuild, since the board
                        // follows spec.mode.
                        prefs.mode = Layout.Mode.KEYPAD; cb.onLayoutChanged()
                    },
                    signKey(caseLabel(), spark) { cb.onCycleCase() },
                    key(if (showEmoji) "abc" else "🙂", ink, keyAlt, 1f, 13f) { toggleEmoji() },
                    key("␣", ink, keyBg, 3f, 13f) { cb.onSpace() },
                    key(".", ink, keyAlt, 1f, 13f) { cb.onText(".") },
                    key("↵", accent, keyAlt, 1f, 13f) { cb.onEnter() },
                ),
            ),
        )
        return col
    }

    // --- emoji panel (replaces the board) ------------------------------------

    private fun buildEmojiPanel(): View {
        val col = column()

        val tabs = LinearLayout(context).apply {
            orientation = HORIZONTAL
            layoutParams = LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        }
        val grid = ScrollView(context).apply {
            // The scroll area is the total height minus the strip and 2 dp.
            layoutParams = LayoutParams(MATCH_PARENT, dp(spec.totalHeightDp - STRIP_HEIGHT_DP - 2))
        }
        val gridBody = LinearLayout(context).apply { orientation = VERTICAL }
        grid.addView(gridBody)

        // Read once per panel build, so emoji used now appear under Recent only after the next
        // build.
        val recent = prefs.recentEmoji
        val categories = buildList {
            if (recent.isNotEmpty()) add("Recent" to recent)
            addAll(Emoji.CATEGORIES)
        }
        fun show(set: List<String>) {
            gridBody.removeAllViews()
            // For example, a 360 dp block gives 7 per row, and a 240 dp block gives 5, which is
            // raised to the floor of 6.
            val perRow = (spec.blockWidthDp / 46).coerceAtLeast(6)
            for (chunk in set.chunked(perRow)) {
                gridBody.addView(row(chunk.map { e ->
                    key(e, ink, keyAlt, 1f, 22f) { prefs.noteEmojiUsed(e); cb.onEmoji(e) }
                }))
            }
        }
        for ((name, set) in categories) {
            // Tab labels are cut to their first five characters.
            tabs.addView(key(name.take(5), inkSoft, keyAlt, 1f, 11f) { show(set) })
        }
        tabs.addView(key("abc", accent, keyBg, 1f, 12f) { toggleEmoji() })

        col.addView(tabs)
        col.addView(grid)
        // Opens on Recent when it exists, otherwise on the first category; first() needs at least
        // one category.
        show(categories.first().second)
        return col
    }

    private fun toggleEmoji() {
        showEmoji = !showEmoji
        layoutBody()
    }

    // --- engineering keys -----------------------------------------------------
    //
    // The side panel beside the board, or the full rows above it.

    private fun buildSidePanel(): View {
        val col = column()
        // The side panel splits SYMBOLS into two rows at index 4 and shows only four CONTROL keys
        // and no pairs.
        col.addView(row(EngineeringRow.ARROWS.map { engKey(it) }))
        col.addView(row(EngineeringRow.CONTROL.take(4).map { engKey(it) }))
        col.addView(row(EngineeringRow.SYMBOLS.take(4).map { engKey(it) }))
        col.addView(row(EngineeringRow.SYMBOLS.drop(4).map { engKey(it) }))
        col.addView(row(EngineeringRow.CTRL_VERBS.map { engKey(it) }))
        col.addView(row(EngineeringRow.CTRL_SHELL.map { engKey(it) }))
        return col
    }

    private fun buildEngineeringRows(): View {
        val col = column()
        // The full rows show all of CONTROL and SYMBOLS, and put the first four pairs beside the
        // arrows.
        col.addView(row(EngineeringRow.CONTROL.map { engKey(it) }))
        col.addView(
            row(
                EngineeringRow.ARROWS.map { engKey(it) } +
                    EngineeringRow.PAIRS.take(4).map { (open, close) ->
                        key("$open$close", ink, keyAlt, 1f, 12f) { cb.onPair(open, close) }
                    },
            ),
        )
        col.addView(row(EngineeringRow.SYMBOLS.map { engKey(it) }))
        col.addView(row(EngineeringRow.CTRL_VERBS.map { engKey(it) }))
        col.addView(row(EngineeringRow.CTRL_SHELL.map { engKey(it) }))
        return col
    }

    private fun toggleEngineering() {
        showEngineering = !showEngineering
        // A full rebuild also refreshes the strip and recomputes spec.
        rebuild()
    }

    // --- building blocks ------------------------------------------------------

    private fun column() = LinearLayout(context).apply {
        orientation = VERTICAL
        layoutParams = LayoutParams(MATCH_PARENT, WRAP_CONTENT)
    }

    private fun row(keys: List<View>) = LinearLayout(context).apply {
        orientation = HORIZONTAL
        layoutParams = LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        // Children keep their own LayoutParams; keys from baseKey are 0 wide with a weight, so
        // they split the row by weight.
        keys.forEach { addView(it) }
    }

    /**
     * Multiplies before dividing by 100, so 55 dp at a scale of 95 gives 5225 / 100 = 52 dp.
     */
    private fun keyHeight() = dp(spec.keyHeightDp * prefs.heightScale / 100)

    private fun digitKey(digit: Char, letters: String): View {
        val label = when {
            // With labels on, 0 shows the space glyph. The tap sends '0', which the session
            // writes as a space outside 123 mode.
            digit == '0' -> if (letters.isEmpty()) "0" else "0  ␣"
            // Otherwise, for example, '2' with "ABC" becomes "2\nABC".
            letters.isEmpty() -> digit.toString()
            else -> "$digit\n$letters"
        }
        return baseKey(label, ink, keyBg, height = keyHeight()).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            // The tag lets the keypad grid's key-box lambda map this view back to its digit.
            tag = digit
            setOnClickListener { cb.onKey(digit) }
            // Only 2 to 9 get the letter popup, so 1 and 0 have no long press.
            if (digit in '2'..'9') {
                setOnLongClickListener {
                    showLetterPopup(this, digit)
                    true
                }
            }
        }
    }

    private fun showLetterPopup(anchor: View, digit: Char) {
        // Digits with no entry in Keymap.LETTERS open no popup.
        val letters = Keymap.LETTERS[digit] ?: return
        val strip = LinearLayout(context).apply {
            orientation = HORIZONTAL
            setBackgroundColor(keyBg)
            setPadding(dp(4), dp(4), dp(4), dp(4))
        }
        // The final true makes the popup focusable.
        val popup = PopupWindow(strip, WRAP_CONTENT, WRAP_CONTENT, true)
        for (c in letters) {
            // Only the label is uppercased in UPPER mode; onLetterDirect gets c as stored in
            // Keymap.
            val shown = if (session?.caseMode == CaseMode.UPPER) c.uppercaseChar() else c
            strip.addView(
                Button(context).apply {
                    text = shown.toString()
                    isAllCaps = false
                    setTextColor(ink)
                    background = rounded(keyAlt, 7)
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
                    minWidth = 0; minimumWidth = 0
                    layoutParams = LinearLayout.LayoutParams(dp(52), dp(52)).apply {
                        setMargins(dp(2), 0, dp(2), 0)
                    }
                    setOnClickListener { cb.onLetterDirect(c); popup.dismiss() }
                },
            )
        }
        popup.isOutsideTouchable = true
        // The popup is lifted 70 dp from its default place just below the key.
        popup.showAsDropDown(anchor, 0, -dp(70))
    }

    private fun letterKey(c: Char) = baseKey(c.toString(), ink, keyBg, height = keyHeight()).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        setOnClickListener {
            cb.onLetter(c)
            // Redraws the body only when a shift was actually consumed.
            if (shifted) { shifted = false; layoutBody() }
        }
    }

    private fun key(
        label: String, colour: Int, bg: Int, weight: Float, textSp: Float, onClick: () -> Unit,
    ) = baseKey(label, colour, bg, weight, keyHeight()).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, textSp)
        setOnClickListener { onClick() }
    }

    /** A plain text key for the strip's outer ends, as tall as the strip. */
    private fun iconKey(label: String, colour: Int, w: Int, onClick: () -> Unit) =
        TextView(context).apply {
            text = label
            gravity = Gravity.CENTER
            setTextColor(colour)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            layoutParams = LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.MATCH_PARENT)
            setOnClickListener { onClick() }
        }

    private fun baseKey(label: String, colour: Int, bg: Int, weight: Float = 1f, height: Int = keyHeight()) =
        Button(context).apply {
            text = label
            // Turns off all-caps so labels like "abc" keep their case.
            isAllCaps = false
            setTextColor(colour)
            background = rounded(bg, 7)
            setPadding(0, 0, 0, 0)
            // Clears the Button's default minimum width so a 0-wide weighted key can shrink to its
            // share.
            minWidth = 0; minimumWidth = 0
            layoutParams = LinearLayout.LayoutParams(0, height, weight).apply {
                setMargins(dp(2), dp(2), dp(2), dp(2))
            }
        }

    private fun engKey(k: EngineeringRow.Key): View {
        // Only modifier keys can show as latched, and then only when their own Ctrl or Alt latch
        // is on.
        val isMod = k.keyCode == "MODIFIER"
        val latched = isMod && (
            (k.modifiers.contains("CTRL") && ctrlLatched) ||
                (k.modifiers.contains("ALT") && altLatched)
            )
        val fg = when {
            latched -> ground
            k.kind == EngineeringRow.Kind.KEY -> accent
            else -> ink
        }
        // A latched key inverts to ground-coloured text on an accent background.
        return baseKey(k.label, fg, if (latched) accent else keyAlt, height = keyHeight()).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            setOnClickListener { fire(k) }
            if (k.alternates.isNotEmpty()) {
                // Long press sends only the first alternate, as text.
                setOnLongClickListener { cb.onText(k.alternates.first()); true }
            }
        }
    }

    private fun fire(k: EngineeringRow.Key) {
        when (k.kind) {
            EngineeringRow.Kind.TEXT -> cb.onText(k.text)
            EngineeringRow.Kind.KEY -> {
                // A modifier key toggles the latch named by its first modifier, ignores any
                // others, and redraws the body to show the new state.
                if (k.keyCode == "MODIFIER") {
                    when (k.modifiers.firstOrNull()) {
                        "CTRL" -> ctrlLatched = !ctrlLatched
                        "ALT" -> altLatched = !altLatched
                    }
                    layoutBody()
                    return
                }
                var meta = 0
                // A key's own modifiers apply even when unlatched: Ctrl latched with KEYCODE_C
                // sends KEYCODE_C with META_CTRL_ON and META_CTRL_LEFT_ON.
                if (ctrlLatched || k.modifiers.contains("CTRL"))
                    meta = meta or KeyEvent.META_CTRL_ON or KeyEvent.META_CTRL_LEFT_ON
                if (altLatched || k.modifiers.contains("ALT"))
                    meta = meta or KeyEvent.META_ALT_ON or KeyEvent.META_ALT_LEFT_ON
                cb.onKeyEvent(keyCodeOf(k.keyCode), meta)
                // The latches are one-shot: both clear after a single key event, and the body is
                // redrawn.
                if (ctrlLatched || altLatched) {
                    ctrlLatched = false; altLatched = false; layoutBody()
                }
            }
        }
    }

    /**
     * Names not listed here map to KEYCODE_UNKNOWN, which is still passed to onKeyEvent.
     */
    private fun keyCodeOf(name: String): Int = when (name) {
        "KEYCODE_DPAD_UP" -> KeyEvent.KEYCODE_DPAD_UP
        "KEYCODE_DPAD_DOWN" -> KeyEvent.KEYCODE_DPAD_DOWN
        "KEYCODE_DPAD_LEFT" -> KeyEvent.KEYCODE_DPAD_LEFT
        "KEYCODE_DPAD_RIGHT" -> KeyEvent.KEYCODE_DPAD_RIGHT
        "KEYCODE_MOVE_HOME" -> KeyEvent.KEYCODE_MOVE_HOME
        "KEYCODE_MOVE_END" -> KeyEvent.KEYCODE_MOVE_END
        "KEYCODE_PAGE_UP" -> KeyEvent.KEYCODE_PAGE_UP
        "KEYCODE_PAGE_DOWN" -> KeyEvent.KEYCODE_PAGE_DOWN
        "KEYCODE_ESCAPE" -> KeyEvent.KEYCODE_ESCAPE
        "KEYCODE_TAB" -> KeyEvent.KEYCODE_TAB
        "KEYCODE_A" -> KeyEvent.KEYCODE_A
        "KEYCODE_C" -> KeyEvent.KEYCODE_C
        "KEYCODE_D" -> KeyEvent.KEYCODE_D
        "KEYCODE_E" -> KeyEvent.KEYCODE_E
        "KEYCODE_K" -> KeyEvent.KEYCODE_K
        "KEYCODE_L" -> KeyEvent.KEYCODE_L
        "KEYCODE_R" -> KeyEvent.KEYCODE_R
        "KEYCODE_V" -> KeyEvent.KEYCODE_V
        "KEYCODE_W" -> KeyEvent.KEYCODE_W
        "KEYCODE_X" -> KeyEvent.KEYCODE_X
        "KEYCODE_Z" -> KeyEvent.KEYCODE_Z
        else -> KeyEvent.KEYCODE_UNKNOWN
    }

    private fun rounded(colour: Int, radiusDp: Int) = GradientDrawable().apply {
        setColor(colour)
        cornerRadius = dp(radiusDp).toFloat()
    }

    /**
     * Does nothing when the view has no parent.
     */
    private fun detach(v: View) {
        (v.parent as? ViewGroup)?.removeView(v)
    }

    /**
     * Truncates: 40 dp at a density of 2.625 gives 105 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private companion object {
        const val MATCH_PARENT = LinearLayout.LayoutParams.MATCH_PARENT
        const val WRAP_CONTENT = LinearLayout.LayoutParams.WRAP_CONTENT
        // The number of field changes during which the swipe hint is shown.
        const val HINT_SWIPE_TIMES = 12

        // Used both for the strip row's height and in the height passed to Layout.solve.
        const val STRIP_HEIGHT_DP = 46
        const val ACTION_ROW_DP = 44

        // Delay from the press to the first repeat; later delays start from FIRST_REPEAT_MS and
        // shrink toward MIN_REPEAT_MS.
        const val HOLD_BEFORE_REPEAT_MS = 400
        const val FIRST_REPEAT_MS = 130
        const val MIN_REPEAT_MS = 38
        const val GAP_SLACK_DP = 10
    }
}
