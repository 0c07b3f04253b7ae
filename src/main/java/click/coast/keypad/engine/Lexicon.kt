package click.coast.keypad.engine

/**
 * The read-only lexicon: the ranked word list and its [DigitTrie], both parsed by [fromTsv].
 */
class Lexicon private constructor(
    val entries: List<Entry>,
    val trie: DigitTrie,
) {
    val size: Int get() = entries.size

    /**
     * Ids are insertion indices into entries, the same values stored in the trie, so only ids from
     * this lexicon's trie are valid.
     */
    operator fun get(id: Int): Entry = entries[id]

    companion object {
        /**
         * Parse `word<TAB>rank[<TAB>tag]` lines (blank and `#` lines skipped). Words whose
         * letters fall outside the key alphabet, and lines without a numeric rank, are dropped;
         * a missing or unknown tag is [Entry.Tag.GENERAL].
         */
        fun fromTsv(lines: Sequence<String>): Lexicon {
            // Initial capacity only; larger lists still grow.
            val entries = ArrayList<Entry>(120_000)
            val trie = DigitTrie()
            for (line in lines) {
                if (line.isBlank() || line.startsWith("#")) continue
                val cols = line.split('\t')
                // split always yields at least one element, so cols[0] exists even without a tab.
                val word = cols[0]
                val digits = Keymap.digitsFor(word)
                // Rank is read before the alphabet check, yet both reject the line; neither order
                // leaves a trie entry behind.
                val rank = cols.getOrNull(1)?.toIntOrNull() ?: continue
                if (digits == null) continue
                val tag = when (cols.getOrNull(2)) {
                    "vulgar" -> Entry.Tag.VULGAR
                    "slang" -> Entry.Tag.SLANG
                    "eng" -> Entry.Tag.ENGINEERING
                    "user" -> Entry.Tag.USER
                    else -> Entry.Tag.GENERAL
                }
                // The id must be taken from entries.size before the add so trie ids match list
                // positions.
                trie.insert(digits, entries.size, rank)
                entries.add(Entry(word, rank, tag))
            }
            // Sealed after all inserts; insertions are only done inside this loop.
            trie.seal()
            return Lexicon(entries, trie)
        }

        /** A tiny inline lexicon built from the given words; ranks by order. */
        fun of(vararg words: String): Lexicon =
            fromTsv(words.mapIndexed { i, w -> "$w\t${i + 1}\tgen" }.asSequence())
    }
}
