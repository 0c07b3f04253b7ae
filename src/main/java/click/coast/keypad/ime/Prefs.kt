/*
 * Persists keyboard settings in a private SharedPreferences file. Each setting is a property whose
 * getter reads the stored value or a default, and whose setter writes it straight away with
 * apply(). Enums are stored by name, the emoji history as one delimited string, and learned words
 * as a string set; clearLearned wipes those last two together.
 */
package click.coast.keypad.ime

import android.content.Context
import android.content.SharedPreferences

import click.coast.keypad.engine.Layout

/**
 * Tiny preference store over plain SharedPreferences.
 */
class Prefs(context: Context) {
    private val sp = context.getSharedPreferences("keypad", Context.MODE_PRIVATE)

    /**
     * A missing key yields an empty name, which valueOf rejects; runCatching turns that, and any
     * unrecognised stored name, into RIGHT.
     */
    var hand: Layout.Hand
        get() = runCatching { Layout.Hand.valueOf(sp.getString(HAND, null) ?: "") }
            .getOrDefault(Layout.Hand.RIGHT)
        set(v) = sp.edit().putString(HAND, v.name).apply()

    /**
     * Same fallback as hand, defaulting to KEYPAD when nothing valid is stored.
     */
    var mode: Layout.Mode
        get() = runCatching { Layout.Mode.valueOf(sp.getString(MODE, null) ?: "") }
            .getOrDefault(Layout.Mode.KEYPAD)
        set(v) = sp.edit().putString(MODE, v.name).apply()

    /** Offensive-words setting. */
    var offensiveWords: Boolean
        get() = sp.getBoolean(OFFENSIVE, true)           // on by default
        set(v) = sp.edit().putBoolean(OFFENSIVE, v).apply()

    /** Whether emoji suggestions are shown. */
    var emojiSuggestions: Boolean
        get() = sp.getBoolean(EMOJI, true)
        set(v) = sp.edit().putBoolean(EMOJI, v).apply()

    /** Automatic capitalisation. */
    var autoCapitalize: Boolean
        get() = sp.getBoolean(AUTOCAP, true)
        set(v) = sp.edit().putBoolean(AUTOCAP, v).apply()

    /** Height as a percentage of normal, 70..140. */
    var heightScale: Int
        get() = sp.getInt(HEIGHT, 100).coerceIn(70, 140)
        set(v) = sp.edit().putInt(HEIGHT, v.coerceIn(70, 140)).apply()

    /** Has the input method run on this install yet? */
    var imeHasRun: Boolean
        get() = sp.getBoolean(IME_RAN, false)
        set(v) = sp.edit().putBoolean(IME_RAN, v).apply()

    /** Has the user been through setup? */
    var setupComplete: Boolean
        get() = sp.getBoolean(SETUP, false)
        set(v) = sp.edit().putBoolean(SETUP, v).apply()

    /** Most-recently-used emojis, most recent first. */
    var recentEmoji: List<String>
        get() = (sp.getString(RECENT, "") ?: "").split("\u0001").filter { it.isNotBlank() }
        set(v) = sp.edit().putString(RECENT, v.take(30).joinToString("\u0001")).apply()

    /**
     * Moves e to the front and drops its earlier copy, so [a, b, c] after using b becomes [b, a,
     * c]; the setter then keeps only the first 30.
     */
    fun noteEmojiUsed(e: String) { recentEmoji = (listOf(e) + recentEmoji.filterNot { it == e }) }

    /** Words the user kept, stored lower-case. */
    var learnedWords: Set<String>
        get() = sp.getStringSet(LEARNED, emptySet()) ?: emptySet()
        set(v) = sp.edit().putStringSet(LEARNED, v).apply()

    fun addLearnedWord(w: String) {
        if (w.isBlank()) return
        // Builds a new set rather than modifying the one read back, then stores it; "Hello" and
        // "hello" end up as one entry.
        learnedWords = learnedWords + w.lowercase()
    }

    private companion object {
        const val HAND = "hand"
        const val MODE = "mode"
        const val OFFENSIVE = "offensive"
        const val IME_RAN = "ime_ran"
        const val SETUP = "setup"
        const val AUTOCAP = "autocap"
        const val HEIGHT = "height"
        const val LEARNED = "learned"
        const val EMOJI = "emoji"
        const val RECENT = "recent"
        const val SEP = "\u001F"
    }

    /**
     * Removes both the learned words and the recent-emoji list in a single edit.
     */
    fun clearLearned() = sp.edit().remove(LEARNED).remove(RECENT).apply()
}
