package click.coast.keypad.engine

/**
 * One scored suggestion.
 *
 * [score] is the ranking score.
 */
data class Candidate(
    val word: String,
    val score: Float,
    val isCompletion: Boolean,
    val tag: Entry.Tag,
    val isEmoji: Boolean = false,
) {
    /**
     * Number of taps saved by using this candidate instead of typing [keyedLength]
     * letters. Apostrophes, hyphens and periods aren't counted. Never negative.
     */
    fun savings(keyedLength: Int): Int =
        (word.count { it !in Keymap.FREE_CHARS } - keyedLength).coerceAtLeast(0)
}
