package click.coast.keypad.engine

/**
 * Word-bigram scores. The loaded [weights] map is keyed by lowercased
 * `"prev next"` (space-separated) and holds a float weight for the pair.
 *
 * [weight] returns the score for a (prev, next) pair, 0.0 when prev is null or
 * the pair is unknown.
 */
class Bigrams(private val weights: Map<String, Float>) {

    /**
     * @param prev the previous word (lowercased here); null means no bigram
     *             context, which returns 0.
     * @param next the candidate word (lowercased here).
     * @return the bigram weight, or 0 if absent.
     */
    fun weight(prev: String?, next: String): Float {
        // A null prev means no context, so the pair has no bigram score.
        if (prev == null) return 0f
        // Must build the key exactly as fromTsv does, lowercased with one space, or lookups always
        // miss.
        val key = prev.lowercase() + " " + next.lowercase()
        return weights[key] ?: 0f
    }

    companion object {
        /** An empty Bigrams that always returns 0. */
        val EMPTY: Bigrams = Bigrams(emptyMap())

        /**
         * Parses lines in the format `prevWord<TAB>nextWord<TAB>weight`.
         * Blank lines and lines starting with '#' are skipped. Words are stored
         * lowercased. A line with fewer than 3 tab-separated fields or a
         * non-numeric weight is skipped.
         */
        fun fromTsv(lines: Sequence<String>): Bigrams {
            val map = HashMap<String, Float>()
            for (line in lines) {
                if (line.isBlank() || line.startsWith("#")) continue
                val f = line.split('\t')
                if (f.size < 3) continue
                val w = f[2].toFloatOrNull() ?: continue
                // A later line with the same pair, compared case-insensitively, overwrites the
                // earlier weight.
                map[f[0].lowercase() + " " + f[1].lowercase()] = w
            }
            return Bigrams(map)
        }
    }
}
