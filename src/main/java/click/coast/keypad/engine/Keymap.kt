package click.coast.keypad.engine

/**
 * Nine-key phone layout.
 */
object Keymap {

    val LETTERS: Map<Char, String> = mapOf(
        '2' to "abc", '3' to "def", '4' to "ghi", '5' to "jkl",
        '6' to "mno", '7' to "pqrs", '8' to "tuv", '9' to "wxyz",
    )

    /**
     * Inverts LETTERS, so each lowercase letter maps to exactly one digit, e.g. 's' to '7'.
     */
    private val letterToDigit: Map<Char, Char> = buildMap {
        for ((d, letters) in LETTERS) for (c in letters) put(c, d)
    }

    /**
     * ASCII folding table: accented letters fold to their bare letter, so
     * "naïve" encodes exactly like "naive".
     */
    private val fold: Map<Char, Char> = buildMap {
        // Only lowercase accents are listed; digitFor lowercases first, so 'É' still folds to 'e'.
        for (c in "àáâäãåā") put(c, 'a')
        for (c in "èéêëē") put(c, 'e')
        for (c in "ìíîïī") put(c, 'i')
        for (c in "òóôöõō") put(c, 'o')
        for (c in "ùúûüū") put(c, 'u')
        put('ç', 'c'); put('ñ', 'n'); put('ß', 's'); put('ÿ', 'y')
    }

    /** Digit for a letter. Accented letters encode as their base. */
    fun digitFor(c: Char): Char? {
        val lower = c.lowercaseChar()
        // A space is never in letterToDigit, so a character with no fold entry yields null.
        return letterToDigit[lower] ?: letterToDigit[fold[lower] ?: ' ']
    }

    /** T9 digit string for a word, or null if any character has no key (e.g. digits) or no digit results. */
    fun digitsFor(word: String): String? {
        val sb = StringBuilder(word.length)
        for (c in word) {
            // Skipped characters let "don't" encode as "3668", the same as "dont".
            if (c in FREE_CHARS) continue   // contributes no digit
            sb.append(digitFor(c) ?: return null)
        }
        // A word made only of free characters, or an empty word, gives null rather than an empty
        // digit string.
        return if (sb.isEmpty()) null else sb.toString()
    }

    /**
     * Characters skipped when encoding a word to digits.
     */
    const val FREE_CHARS = "'-."

    /** Letters for each digit; empty for a digit without letters. */
    fun lettersFor(digits: String): List<String> = digits.map { LETTERS[it] ?: "" }
}
