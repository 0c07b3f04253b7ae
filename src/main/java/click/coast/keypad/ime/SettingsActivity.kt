/*
 * Builds the keyboard's settings screen entirely in code, with no layout resources. onCreate
 * stacks sections into one vertical LinearLayout and wraps it in a ScrollView, using small factory
 * helpers for headings, text, buttons, option rows, toggles and test boxes. Each option row and
 * toggle starts from the current Prefs value and writes back through its callback when tapped.
 * That makes Prefs the only shared state, and it must exist before any of those builders run. The
 * test bench turns each TEST_FIELDS entry into a labelled EditText configured with that entry's
 * input type and IME options, so the active keyboard can be tried against each one.
 */
package click.coast.keypad.ime

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import click.coast.keypad.engine.Layout

class SettingsActivity : Activity() {

    /**
     * Assigned at the start of onCreate, before any view is built; reading it earlier throws
     * because it is lateinit.
     */
    private lateinit var prefs: Prefs

    /**
     * Palette shared by every builder below: ground is the page background, card backs each box,
     * ink and inkSoft are primary and secondary text, accent marks a selected option or an On
     * toggle, and spark colours the delete button.
     */
    private val ink = Color.parseColor("#E9E4DB")
    private val inkSoft = Color.parseColor("#9A938A")
    private val ground = Color.parseColor("#14120F")
    private val card = Color.parseColor("#1D1A17")
    private val accent = Color.parseColor("#1FD2EC")
    private val spark = Color.parseColor("#E0A33C")

    /**
     * One test bench entry: an input configuration and the behaviour the
     * keyboard is expected to show in it.
     */
    private data class Field(
        val label: String,
        val expectation: String,
        val inputType: Int,
        val imeOptions: Int = 0,
        val lines: Int = 1
    )

    private companion object {
        // Each entry becomes one test box, in this order. With the defaults, a field is
        // single-line and has no IME action or flag unless the entry overrides them.
        val TEST_FIELDS = listOf(
            Field(
                "Plain text",
                "Predicts English. Capitalises the first word of a sentence. Learns what you type.",
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            ),
            Field(
                "Password",
                "Status must read PRIVATE. Must learn NOTHING. Must not autocapitalise.",
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            ),
            Field(
                "Visible password",
                "Same as password: still private, still no learning.",
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            ),
            Field(
                "No personalised learning (IME_FLAG)",
                "App has asked keyboards not to learn. Must be honoured with no setting to override.",
                InputType.TYPE_CLASS_TEXT,
                imeOptions = EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
            ),
            Field(
                "Email address",
                "Code mode on: no autocapitalise, engineering row opens, @ and . one tap away.",
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            ),
            Field(
                "URL",
                "Code mode on. / and : and - must be reachable without a symbol page.",
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            ),
            Field(
                "Terminal (no suggestions)",
                "What a shell app looks like. Engineering vocabulary ranks first; Esc, Tab, Ctrl and arrows must send REAL key events.",
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            ),
            Field(
                "Multi-line",
                "Return must insert a newline here, not submit.",
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE,
                lines = 3
            ),
            Field(
                "Number",
                "Digits go in as digits. No prediction, no letters.",
                InputType.TYPE_CLASS_NUMBER
            ),
            Field(
                "Search field",
                "Return must act as Search. The action key has to follow imeOptions.",
                InputType.TYPE_CLASS_TEXT,
                imeOptions = EditorInfo.IME_ACTION_SEARCH
            ),
        )
    }

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        // Must come before the choice and toggle calls below, which read their starting values
        // from prefs while the views are being built.
        prefs = Prefs(this)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(ground)
            setPadding(dp(18), dp(24), dp(18), dp(24))
        }

        // Views appear top to bottom in the order they are added here, so reordering these calls
        // reorders the screen.
        root.addView(heading("12 Keys"))
        root.addView(
            body(
                "T9 prediction on twelve keys, with an engineering row. Nothing " +
                    "you type leaves this phone: the app holds no network permission at all."
            )
        )
        root.addView(space(8))

        root.addView(button("Setup", accent) {
            startActivity(Intent(this, SetupActivity::class.java))
        })
        root.addView(
            button("Switch to another keyboard app", ink) {
                // The picker is a system dialog; the activity can only ask for it, not choose the
                // keyboard itself.
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showInputMethodPicker()
            }
        )
        root.addView(button("System keyboard settings", ink) {
            startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))
        })

        root.addView(space(22))
        root.addView(heading("Keyboard"))

        root.addView(
            choice(
                "Typing hand",
                "Which edge the keypad snaps to. The keys stay the same size; " +
                    "only their position moves. Also on the keyboard itself as the arrow key in the top right.",
                listOf("Left", "Centre", "Right"),
                when (prefs.hand) {
                    // These indices must match both the option list above and the list in the pick
                    // callback below. If either order changes, a tap stores a different hand than
                    // the highlighted button shows.
                    Layout.Hand.LEFT -> 0
                    Layout.Hand.CENTER -> 1
                    Layout.Hand.RIGHT -> 2
                }
            ) { i ->
                prefs.hand = listOf(Layout.Hand.LEFT, Layout.Hand.CENTER, Layout.Hand.RIGHT)[i]
            }
        )

        // Any mode other than KEYPAD shows as option 1, and picking index 0 is the only way to
        // store KEYPAD.
        root.addView(
            choice(
                "Layout",
                "The keypad is the point of this app. QWERTY is here so you are never stuck.",
                listOf("Keypad (T9)", "QWERTY"),
                if (prefs.mode == Layout.Mode.KEYPAD) 0 else 1
            ) { i -> prefs.mode = if (i == 0) Layout.Mode.KEYPAD else Layout.Mode.QWERTY }
        )

        root.addView(
            choice(
                "Key height",
                "Nudge every key taller or shorter.",
                listOf("Short", "Normal", "Tall"),
                when {
                    // Banding lets any stored number map to a button. Example: 90 shows Normal.
                    // Picking Short writes 80, which reads back as Short because 80 <= 85, and
                    // Tall writes 125, which reads back as Tall because 125 >= 115.
                    prefs.heightScale <= 85 -> 0
                    prefs.heightScale >= 115 -> 2
                    else -> 1
                }
            ) { i -> prefs.heightScale = listOf(80, 100, 125)[i] }
        )

        root.addView(space(22))
        root.addView(heading("Dictionary"))

        root.addView(
            toggle(
                "Offensive words",
                "On: profanity is fully typeable. It is still never offered as a " +
                    "completion from a short prefix unless you have typed it before, " +
                    "so the keyboard cannot guess its way into one.",
                prefs.offensiveWords
            ) { prefs.offensiveWords = it }
        )
        root.addView(
            toggle(
                "Emoji suggestions",
                "Offer an emoji beside a matching word. Typing :) or <3 always " +
                    "works regardless of this setting.",
                prefs.emojiSuggestions
            ) { prefs.emojiSuggestions = it }
        )
        root.addView(
            toggle(
                "Auto-capitalise",
                "Capitalise the first word of a sentence. Always off in code mode.",
                prefs.autoCapitalize
            ) { prefs.autoCapitalize = it }
        )

        // The count is read once, while the screen is built, so it still shows the old number
        // after the clear button below until the activity is recreated.
        root.addView(
            body(
                "Words you have added: ${prefs.learnedWords.size}. " +
                    "Add one by holding any key while the word is on screen, or " +
                    "tapping the \"+ add\" chip above the keyboard."
            )
        )

        root.addView(space(24))
        root.addView(heading("Test bench"))
        root.addView(
            body(
                "Switch to 12 Keys, then tap each box and check the stated " +
                    "behaviour. Every one of these is a real bug class."
            )
        )

        for (f in TEST_FIELDS) root.addView(testField(f))

        root.addView(space(24))
        root.addView(heading("Privacy"))
        root.addView(
            body(
                "The keyboard learns the words you type so it can rank them " +
                    "higher. It learns nothing in a password field, and nothing " +
                    "in any field whose app has asked keyboards not to learn. " +
                    "Clearing is immediate and total."
            )
        )
        root.addView(
            button("Forget everything 12 Keys has learned", spark) {
                // The size is captured before clearLearned so the toast reports how many words
                // were removed rather than the count after clearing.
                val n = prefs.learnedWords.size
                prefs.clearLearned()
                toast("Deleted $n saved words. Restart the keyboard to clear memory too.")
            }
        )

        // The ScrollView lets the long column scroll. fitsSystemWindows pads it clear of the
        // system bars, and turning off clipToPadding lets content draw into that padding while
        // scrolling.
        setContentView(
            ScrollView(this).apply {
                setBackgroundColor(ground)
                fitsSystemWindows = true
                clipToPadding = false
                addView(root)
            }
        )
    }

    // --- building blocks -------------------------------------------------

    private fun testField(f: Field): ViewGroup {
        // Card holding the label, the expected behaviour and a live input box for one test entry,
        // spaced from its neighbours by vertical margins.
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(card)
            setPadding(dp(12), dp(10), dp(12), dp(12))
            val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            lp.setMargins(0, dp(6), 0, dp(6))
            layoutParams = lp
        }
        box.addView(TextView(this).apply {
            text = f.label
            setTextColor(ink)
            textSize = 14f
        })
        box.addView(TextView(this).apply {
            text = f.expectation
            setTextColor(inkSoft)
            textSize = 12f
            setPadding(0, dp(2), 0, dp(6))
        })
        // The input type and IME options are copied from the entry unchanged, so they are what the
        // keyboard receives when this box gains focus. setLines fixes the box height to that many
        // text lines.
        box.addView(EditText(this).apply {
            inputType = f.inputType
            imeOptions = f.imeOptions
            setLines(f.lines)
            setTextColor(ink)
            setHintTextColor(inkSoft)
            hint = "type here"
            textSize = 16f
        })
        return box
    }

    private fun choice(
        label: String,
        detail: String,
        options: List<String>,
        selected: Int,
        onPick: (Int) -> Unit
    ): ViewGroup {
        // Row of mutually exclusive buttons under a label card; the index the caller passes as
        // selected is highlighted at first.
        val box = settingBox(label, detail)
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            lp.topMargin = dp(9)
            layoutParams = lp
        }
        // Filled as the loop runs. The click listeners read it only when tapped, after every
        // button has been added, so each tap can repaint the whole row.
        val buttons = mutableListOf<Button>()
        options.forEachIndexed { i, name ->
            val b = Button(this).apply {
                text = name
                isAllCaps = false
                textSize = 13f
                setTextColor(if (i == selected) ground else ink)
                setBackgroundColor(if (i == selected) accent else Color.parseColor("#2B2721"))
                // Zero width with weight 1 splits the row evenly among however many options there
                // are.
                val lp = LinearLayout.LayoutParams(0, dp(40), 1f)
                // Only buttons after the first get a left gap, so the row lines up with the card's
                // padding on both ends.
                lp.setMargins(if (i == 0) 0 else dp(4), 0, 0, 0)
                layoutParams = lp
                setOnClickListener {
                    // The callback persists the pick first, then the colours are repainted. No
                    // selected index is stored here; the colours alone show the current choice.
                    onPick(i)
                    buttons.forEachIndexed { j, other ->
                        other.setTextColor(if (j == i) ground else ink)
                        other.setBackgroundColor(if (j == i) accent else Color.parseColor("#2B2721"))
                    }
                }
            }
            buttons.add(b)
            row.addView(b)
        }
        box.addView(row)
        return box
    }

    private fun toggle(
        label: String,
        detail: String,
        value: Boolean,
        onSet: (Boolean) -> Unit
    ): ViewGroup {
        // Full-width On/Off button whose state lives in a local var captured by both the click
        // listener and paint.
        val box = settingBox(label, detail)
        var state = value
        val b = Button(this).apply {
            isAllCaps = false
            textSize = 13f
            val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(40)
            )
            lp.topMargin = dp(9)
            layoutParams = lp
        }
        // paint derives text and colours from state; calling it once before the listener is
        // attached shows the initial value.
        fun paint() {
            b.text = if (state) "On" else "Off"
            b.setTextColor(if (state) ground else inkSoft)
            b.setBackgroundColor(if (state) accent else Color.parseColor("#2B2721"))
        }
        paint()
        b.setOnClickListener {
            // Flip, persist through the callback, then repaint, so the label never shows a value
            // that was not passed to onSet.
            state = !state
            onSet(state)
            paint()
        }
        box.addView(b)
        return box
    }

    /**
     * Returns LinearLayout rather than ViewGroup so choice and toggle can append their control
     * beneath the label and detail text.
     */
    private fun settingBox(label: String, detail: String): LinearLayout {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(card)
            setPadding(dp(13), dp(11), dp(13), dp(13))
            val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            lp.setMargins(0, dp(5), 0, dp(5))
            layoutParams = lp
        }
        box.addView(TextView(this).apply {
            text = label
            setTextColor(ink)
            textSize = 15f
        })
        box.addView(TextView(this).apply {
            text = detail
            setTextColor(inkSoft)
            textSize = 12.5f
            setPadding(0, dp(3), 0, 0)
        })
        return box
    }

    /**
     * Section title: larger ink text with a little bottom padding.
     */
    private fun heading(t: String) = TextView(this).apply {
        text = t
        setTextColor(ink)
        textSize = 22f
        setPadding(0, 0, 0, dp(6))
    }

    private fun body(t: String) = TextView(this).apply {
        text = t
        setTextColor(inkSoft)
        textSize = 13f
        setPadding(0, 0, 0, dp(8))
    }

    /**
     * Full-width action button on a card background; colour sets only its text.
     */
    private fun button(t: String, colour: Int, onClick: () -> Unit) = Button(this).apply {
        text = t
        isAllCaps = false
        setTextColor(colour)
        setBackgroundColor(card)
        textSize = 14f
        val lp = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        lp.setMargins(0, dp(4), 0, dp(4))
        layoutParams = lp
        setOnClickListener { onClick() }
    }

    /**
     * Fixed vertical gap of h dp; the 1-pixel width leaves it effectively invisible.
     */
    private fun space(h: Int) = TextView(this).apply {
        layoutParams = LinearLayout.LayoutParams(1, dp(h))
    }

    /**
     * Long duration so the longer deletion message stays on screen long enough to read.
     */
    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    /**
     * Multiplies by screen density and truncates toward zero. For example, at density 2.75, dp(18)
     * = 49.5, which becomes 49 pixels.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}
