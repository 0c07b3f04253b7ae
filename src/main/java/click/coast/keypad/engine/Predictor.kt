package click.coast.keypad.engine

import java.util.Locale
import kotlin.math.ln

/**
 * The typing engine. Pure Kotlin, no Android dependencies — unit-testable off-device.
 *
 * Scoring (higher = better):
 *   score = -ln(rank)                    // word frequency (lower rank = more common)
 *         + w_bigram * bigram(prev, word) // next-word context
 *         + user bonus                    // the user's own words
 *         + engineering boost (code mode) / slang weight
 *         + completion penalty (per extra char typed beyond the keys pressed)
 *         + exact-match bonus
 */
class Predictor(
    private val lexicon: Lexicon,
    private val bigrams: Bigrams = Bigrams.EMPTY,
    private val user: UserModel = UserModel(),
    private val weights: Weights = Weights()
) {
    data class Weights(
        val bigram: Float = 3.0f,
        val exact: Float = 2.5f,
        /** Penalty per character of a completion the user *didn't* type
         *  (word length beyond the number of keys pressed). */
        val completionPerChar: Float = 0.55f,
        val engineeringInCodeMode: Float = 4.0f,
        /**
         * Score added to slang words (wicked, bae, fam, sauce, …), unlike vulgar
         * (filtered) and engineering (code-mode-only). Defaults to no change.
         */
        val slang: Float = 0.0f,
        /**
         * Cost per key when matching a swipe path against a word's key sequence:
         * a word matches if it is a subsequence of the gesture, discounted by how
         * many keys the path passed over beyond the word. See [predictSwipe].
         */
        val swipeSlackPerKey: Float = 0.9f,
        val completionPool: Int = 24,
    )

    // --- Context (set by the IME) ---------------------------------------

    var codeMode: Boolean = false
    var offensiveWords: Boolean = true
    var emojiSuggestions: Boolean = true

    /** Ranked predictions for the digit buffer (exact matches first, completions after). */
    fun predict(digits: String, prev: String? = null, limit: Int = 8): List<Candidate> =
        rank(digits, prev, limit, exactPrefix = null)

    /**
     * Letter-mode predictions: the same digit-trie ranking, additionally
     * restricted to entries whose lowercase form begins with [letters].
     *
     * A QWERTY mode asks the lexicon which *words* start with this prefix and
     * ranks them by the same frequency / bigram / emoji blend as the digit path.
     *
     * @param letters the typed prefix (case-insensitive).
     */
    fun predictPrefix(letters: String, prev: String? = null, limit: Int = 8): List<Candidate> {
        if (letters.isEmpty()) return emptyList()
        // A null result means a letter has no key, so no word in the digit trie can match.
        val digits = Keymap.digitsFor(letters) ?: return emptyList()
        return rank(digits, prev, limit, letters.lowercase(Locale.ROOT))
    }

    private fun rank(digits: String, prev: String?, limit: Int, exactPrefix: String?): List<Candidate> {
        if (digits.isEmpty()) return emptyList()
        val out = ArrayList<Candidate>(weights.completionPool + limit)

        // Exact matches on the digit buffer.
        lexicon.trie.exact(digits).forEach { id ->
            admit(lexicon.get(id), digits.length, prev, completion = false, exactPrefix)?.let(out::add)
        }
        // Prefix completions (only here is the completion penalty and vulgar gate applied).
        lexicon.trie.completions(digits, weights.completionPool).forEach { id ->
            admit(lexicon.get(id), digits.length, prev, completion = true, exactPrefix)?.let(out::add)
        }
        // The user's added words, exact or as completions, ranked no more common than the rarest word.
        user.additions.forEach { w ->
            val keys = Keymap.digitsFor(w)
            if (keys != null && keys.startsWith(digits)) {
                admit(Entry(w, rarest, Entry.Tag.USER), digits.length, prev, completion = keys != digits, exactPrefix)?.let(out::add)
            }
        }
        // Exact and completion hits are pooled before sorting, so a strong completion can outrank
        // a weak exact match.
        if (out.size > 1) out.sortByDescending { it.score }
        // Cap the ranked list at limit.
        val words = if (out.size <= limit) out else ArrayList(out.subList(0, limit))

        // Emoji suggestion: offer the first emoji for the top candidate word,
        // placed right after it.
        if (emojiSuggestions && words.isNotEmpty()) {
            Emoji.forWord(words[0].word).firstOrNull()?.let { e ->
                val at = 1.coerceAtMost(words.size)
                // Scoring 0.01 below the top word keeps the emoji ranked directly after it if the
                // list is ever re-sorted.
                words.add(at, Candidate(e, words[0].score - 0.01f, isCompletion = false, tag = Entry.Tag.GENERAL, isEmoji = true))
            }
        }
        return words
    }

    private val rarest by lazy { lexicon.entries.maxOfOrNull { it.rank } ?: 1 }

    private fun admit(e: Entry, pressed: Int, prev: String?, completion: Boolean, exactPrefix: String?): Candidate? {
        // In letter mode the digit trie returns every word on the same keys, so those spelled
        // differently from the typed prefix are dropped here.
        if (exactPrefix != null && !e.word.lowercase(Locale.ROOT).startsWith(exactPrefix)) return null
        if (e.tag == Entry.Tag.VULGAR) {
            if (!offensiveWords) return null
            // Hide vulgar words from completions unless the user already uses them;
            // when typed *exactly* they still surface.
            val known = user.bonus(e.word, null) > 0f
            // Exact matches skip this gate, so a vulgar word typed in full still appears while
            // offensiveWords is on.
            if (completion && !known) return null
        }

        // Rank 1 scores 0 and rank 100 scores about -4.6, so rarer words fall further behind; rank
        // must be at least 1 to stay finite.
        var score = -ln(e.rank.toDouble()).toFloat()
        score += weights.bigram * bigrams.weight(prev, e.word)
        score += user.bonus(e.word, prev)
        if (!completion) score += weights.exact

        if (completion) {
            // Count real characters, skipping apostrophes, dashes and dots.
            val extra = e.word.count { it !in Keymap.FREE_CHARS } - pressed
            score -= weights.completionPerChar * extra
        }
        if (codeMode && e.tag == Entry.Tag.ENGINEERING) score += weights.engineeringInCodeMode
        if (e.tag == Entry.Tag.SLANG) score += weights.slang
        return Candidate(e.word, score, isCompletion = completion, tag = e.tag)
    }

    /**
     * Score a taps-and-glides keypath against the lexicon. The path's first and
     * last keys anchor the match, and a word qualifies when its key sequence is
     * a subsequence of the gesture: corners and detours between target keys are
     * fine, each extra key costing [Weights.swipeSlackPerKey]. Ranking is the
     * same frequency / bigram / user blend as [predict].
     *
     * No emoji branch here: swipes are text.
     */
    fun predictSwipe(pathDigits: String, prev: String? = null, limit: Int = 8): List<Candidate> {
        // A single key is a tap, not a glide, and gives no start and end pair to anchor on.
        if (pathDigits.length < 2) return emptyList()
        val first = pathDigits.first()
        val last = pathDigits.last()
        val out = ArrayList<Candidate>(limit * 4)
        // Full-lexicon scan, filtered by a cheap check (first/last key + digit
        // length) before the subsequence walk.
        for (id in 0 until lexicon.size) {
            val e = lexicon.get(id)
            if (e.tag == Entry.Tag.VULGAR && !offensiveWords) continue
            // A path holds one digit per key run, so the word's repeats on one key fold the same way.
            val word = Keymap.digitsFor(e.word)?.let { d -> d.filterIndexed { i, c -> i == 0 || d[i - 1] != c } } ?: continue
            // Both ends must match because a swipe starts on the first letter and lifts on the
            // last; words shorter than 2 keys cannot meet this rule.
            if (word.length < 2 || word.first() != first || word.last() != last) continue
            if (!isSubsequence(word, pathDigits)) continue

            var score = -ln(e.rank.toDouble()).toFloat()
            score += weights.bigram * bigrams.weight(prev, e.word)
            score += user.bonus(e.word, prev)
            // Slack: detours past unmatched keys cost.
            score -= weights.swipeSlackPerKey * (pathDigits.length - word.length)
            if (codeMode && e.tag == Entry.Tag.ENGINEERING) score += weights.engineeringInCodeMode
            out.add(Candidate(e.word, score, isCompletion = false, tag = e.tag))
        }
        if (out.size > 1) out.sortByDescending { it.score }
        return if (out.size <= limit) out else ArrayList(out.subList(0, limit))
    }

    private fun isSubsequence(needle: String, haystack: String): Boolean {
        var i = 0
        // Greedy left-to-right match: each path key advances the needle at most once, so keys may
        // be skipped but never reordered.
        for (c in haystack) if (i < needle.length && needle[i] == c) i++
        return i == needle.length
    }

    // --- Helpers ---------------------------------------------------------

    fun isUnknown(digits: String): Boolean =
        lexicon.trie.exact(digits).isEmpty() && user.additions.none { Keymap.digitsFor(it) == digits }

    /** The literal spelling of a digit buffer: one letter per press, using each
     *  key's current tapIndex position (0 by default = the default letter). */
    fun literal(digits: String, tapIndex: IntArray): String {
        val sb = StringBuilder(digits.length)
        var i = 0
        for (d in digits) {
            // Digits with no letters add nothing, so the result can be shorter than the buffer
            // while i still advances for every press.
            Keymap.LETTERS[d]?.let { letters ->
                sb.append(letters[(tapIndex.getOrElse(i) { 0 }) % letters.length])
            }
            i++
        }
        return sb.toString()
    }
}
