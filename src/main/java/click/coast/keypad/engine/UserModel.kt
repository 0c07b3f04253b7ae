package click.coast.keypad.engine

import kotlin.math.ln

/** Learned tallies + user additions that bias word ranking (zero-setup personalization). */
class UserModel(
    private val counts: MutableMap<String, Int> = HashMap(),   // word -> times chosen / learned
    private val pairs: MutableMap<String, Int> = HashMap(),    // "prev word" -> times seen
) {
    var paused: Boolean = false
    val additions: MutableSet<String> = HashSet()

    fun learn(word: String, prev: String? = null) {
        if (paused || word.isBlank()) return
        val w = word.lowercase()
        counts[w] = (counts[w] ?: 0) + 1
        // Pair keys join the lowercased previous word and the word with one space.
        if (prev != null) pairs["${prev.lowercase()} $w"] = (pairs["${prev.lowercase()} $w"] ?: 0) + 1
    }

    fun add(word: String) { if (paused) return; additions += word; learn(word, null) }

    fun forget(word: String) {
        // Additions keep the original case, so only the exact spelling passed in is removed from
        // them.
        val w = word.lowercase(); counts.remove(w); additions -= word
        // Drops every pair where the word is either the first or second half.
        pairs.keys.removeAll { it.startsWith("$w ") || it.endsWith(" $w") }
    }

    fun clear() { counts.clear(); pairs.clear(); additions.clear() }

    /** Log-scaled bonus from learned word and pair counts, used for personalized ranking. */
    fun bonus(word: String, prev: String?): Float {
        val w = word.lowercase()
        var b = 0f
        val c = counts[w] ?: 0
        // Log scaling keeps heavy use from dominating, e.g. 1 pick gives 1.6*ln 2 ≈ 1.11, 10 picks
        // about 3.84.
        if (c != 0) b += 1.6f * ln(1.0 + c).toFloat()
        if (prev != null) {
            val p = "${prev.lowercase()} $w"
            val pc = pairs[p] ?: 0
            if (pc > 0) b += 2.2f * ln(1.0 + pc).toFloat()
        }
        return b
    }

    fun snapshot(): Map<String, Int> = counts.toMap()
}
