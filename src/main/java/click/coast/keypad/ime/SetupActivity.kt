/*
 * Builds the keyboard setup screen entirely in code, without layout files. onCreate creates a
 * scrolling vertical column once, and every onResume clears that column and rebuilds it from two
 * fresh checks: whether the keyboard is enabled and whether it is current. render turns those
 * results into three step cards and records completion in Prefs when both checks pass. step builds
 * each card with an optional button that runs the supplied action, and the smaller helpers style
 * text and convert dp to pixels.
 */
package click.coast.keypad.ime

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** First-run screen: walks the person through turning the keyboard on and switching to it. */
class SetupActivity : Activity() {

    /**
     * Palette shared by all the view builders below; parseColor reads each "#RRGGBB" string as an
     * opaque colour.
     */
    private val ink = Color.parseColor("#E9E4DB")
    private val inkSoft = Color.parseColor("#948C82")
    private val ground = Color.parseColor("#14120F")
    private val card = Color.parseColor("#1D1A17")
    private val accent = Color.parseColor("#1FD2EC")
    private val spark = Color.parseColor("#E0A33C")
    private val good = Color.parseColor("#7FBF95")

    /**
     * Created in onCreate and emptied and refilled by each render call; it is lateinit, so
     * touching it before onCreate throws.
     */
    private lateinit var root: LinearLayout
    private lateinit var prefs: Prefs

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        // Prefs must exist before the first render, because isDefault and render both read it.
        prefs = Prefs(this)

        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(ground)
            setPadding(dp(20), dp(28), dp(20), dp(28))
        }
        // fitsSystemWindows pads the content clear of the system bars, and clipToPadding = false
        // lets scrolled content draw into that padding.
        val scroll = ScrollView(this).apply {
            setBackgroundColor(ground)
            fitsSystemWindows = true; clipToPadding = false
            addView(root)
        }
        setContentView(scroll)
    }

    /**
     * Rendering here rather than in onCreate re-reads both checks whenever the person comes back
     * from the system keyboard list or the picker, so the ticks update.
     */
    override fun onResume() { super.onResume(); render() }

    /**
     * A getter, so the service is looked up again on every access instead of being cached.
     */
    private val imm get() = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    /**
     * True only if some enabled input method belongs to this app's package; any exception from the
     * query counts as not enabled.
     */
    private fun isEnabled(): Boolean = runCatching {
        imm.enabledInputMethodList.any { it.packageName == packageName }
    }.getOrDefault(false)

    // Before API 34 the current keyboard can't be queried, so fall back to whether the IME has run.
    private fun isDefault(): Boolean = runCatching {
        // If currentInputMethodInfo is null, the safe call yields null, which never equals
        // packageName, so the result is false.
        if (Build.VERSION.SDK_INT >= 34)
            imm.currentInputMethodInfo?.packageName == packageName
        else prefs.imeHasRun
    }.getOrDefault(false)

    private fun render() {
        // Without this, each resume would append another full copy of the screen.
        root.removeAllViews()
        val enabled = isEnabled()
        val default = isDefault()
        // Done needs both checks; before API 34, default means only that the IME has run, so it
        // can hold while enabled is false.
        val done = enabled && default
        // This only ever sets the flag to true; render never clears it.
        if (done) prefs.setupComplete = true

        root.addView(title("12 Keys"))
        root.addView(body(
            if (done) "You are set up. Everything below is optional."
            else "Two steps, both on this phone. Android requires a person for each of " +
                 "them, so the buttons take you to the right screen and you tap the switch."))
        root.addView(gap(dp(18)))

        // The trailing lambda is the button's action, and the button exists only while the
        // keyboard is not enabled.
        root.addView(step(1, enabled,
            title = "Turn 12 Keys on",
            detail = if (enabled) "12 Keys is in your keyboard list."
                     else "Opens your keyboard list. Find 12 Keys and switch it on.\n\n" +
                          "Android will warn you that a keyboard can see everything you type. " +
                          "That warning is true, and it is true of every keyboard. This one " +
                          "asks for no permissions at all — with no internet permission it " +
                          "cannot send anything anywhere, whatever its code says.",
            action = if (enabled) null else "Open keyboard list",
        ) { startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)) })

        // The when checks default before enabled. So enabled with default false shows "Choose 12
        // Keys", not enabled shows no button and "Do step 1 first", and default alone already
        // shows the tick.
        root.addView(step(2, default,
            title = "Switch to 12 Keys",
            detail = when {
                default -> "12 Keys is your current keyboard."
                !enabled -> "Do step 1 first."
                else -> "Opens the keyboard chooser. Pick 12 Keys."
            },
            action = if (default || !enabled) null else "Choose 12 Keys",
        ) { imm.showInputMethodPicker() })

        // Always passed false, so this card never shows a tick and always keeps its button.
        root.addView(step(3, false,
            title = "Try it",
            detail = "A box with every kind of field, so you can check it behaves. Also " +
                     "where the settings live.",
            action = "Open settings and test bench",
        ) { startActivity(Intent(this, SettingsActivity::class.java)) })

        root.addView(gap(dp(20)))
        root.addView(sectionLabel("Once it is on"))
        root.addView(body(
            "• The ⚙ key on the keyboard opens these settings.\n" +
            "• The ⌨ key switches apps; hold it for the full picker.\n" +
            "• The ◀ ◆ ▶ key moves the keypad left, centre or right — that is the " +
            "one-handed control.\n" +
            "• Hold any key to add whatever you have typed to the dictionary.\n" +
            "• Type :) or <3 and it becomes an emoji."))

        // The reassurance note appears only until both checks pass.
        if (!done) {
            root.addView(gap(dp(14)))
            root.addView(note("Nothing here needs an account, a payment, or a permission. " +
                              "If a screen asks you for one, you are in the wrong place."))
        }
    }

    /**
     * Builds one card: a 28dp badge showing a green tick when done or the step number otherwise,
     * the title, the detail text, and a button only when action is non-null.
     */
    private fun step(n: Int, done: Boolean, title: String, detail: String,
                     action: String?, onClick: () -> Unit): ViewGroup {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = rounded(card)
            setPadding(dp(15), dp(13), dp(15), dp(15))
            layoutParams = LinearLayout.LayoutParams(MATCH, WRAP)
                .apply { setMargins(0, dp(7), 0, dp(7)) }
        }
        val head = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        }
        head.addView(TextView(this).apply {
            text = if (done) "✓" else n.toString()
            setTextColor(if (done) ground else ink); setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            gravity = Gravity.CENTER
            background = rounded(if (done) good else Color.parseColor("#2B2721"))
            layoutParams = LinearLayout.LayoutParams(dp(28), dp(28)).apply { rightMargin = dp(11) }
        })
        head.addView(TextView(this).apply {
            text = title; setTextColor(if (done) good else ink)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        })
        box.addView(head)
        box.addView(TextView(this).apply {
            text = detail; setTextColor(inkSoft); setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f)
            // The 39dp left inset is the 28dp badge plus its 11dp right margin, so the detail
            // lines up under the title text.
            setPadding(dp(39), dp(6), 0, 0); setLineSpacing(dp(3).toFloat(), 1f)
        })
        if (action != null) {
            box.addView(Button(this).apply {
                // isAllCaps = false keeps the label's own casing instead of the button default.
                text = action; isAllCaps = false; setTextColor(ground)
                background = rounded(accent); setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                // Uses the same 39dp inset as the detail text, so the button aligns with the
                // title.
                layoutParams = LinearLayout.LayoutParams(MATCH, WRAP).apply { setMargins(dp(39), dp(12), 0, 0) }
                setOnClickListener { onClick() }
            })
        }
        return box
    }

    private fun title(t: String) = TextView(this).apply {
        text = t; setTextColor(ink); setTextSize(TypedValue.COMPLEX_UNIT_SP, 30f)
        setPadding(0, 0, 0, dp(6))
    }

    private fun sectionLabel(t: String) = TextView(this).apply {
        text = t.uppercase(); setTextColor(spark); setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
        letterSpacing = .14f; setPadding(0, 0, 0, dp(7))
    }

    private fun body(t: String) = TextView(this).apply {
        text = t; setTextColor(inkSoft); setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f)
        setLineSpacing(dp(4).toFloat(), 1f)
    }

    private fun note(t: String) = TextView(this).apply {
        text = t; setTextColor(inkSoft); setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f)
        background = rounded(Color.parseColor("#221E18"))
        setPadding(dp(13), dp(11), dp(13), dp(11)); setLineSpacing(dp(3).toFloat(), 1f)
    }

    /**
     * An empty view with a width of 1 pixel whose height sets vertical spacing; h is already in
     * pixels, so callers pass dp(...).
     */
    private fun gap(h: Int) = TextView(this).apply {
        layoutParams = LinearLayout.LayoutParams(1, h)
    }

    /**
     * Each call returns a new drawable, so the views never share one background instance.
     */
    private fun rounded(colour: Int) = GradientDrawable().apply {
        setColor(colour); cornerRadius = dp(9).toFloat()
    }

    /**
     * Multiplies by the display density and truncates; at density 2.75, dp(20) = 55 and dp(7) =
     * 19.25, which becomes 19.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Short aliases that keep the LayoutParams calls in step on one line.
     */
    private companion object { const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
                               const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT }
}
