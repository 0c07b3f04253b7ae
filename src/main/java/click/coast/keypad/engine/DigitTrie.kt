package click.coast.keypad.engine

import java.util.PriorityQueue

/**
 * Digit-keyed prefix trie mapping key sequences (digits "2".."9") to word ids.
 *
 * Every node tracks the best (lowest) rank of any word inserted through it, so
 * [completions] can walk the subtree best-first with a priority queue.
 *
 * Usage:
 *  1) [insert] every word under its key sequence.
 *  2) [seal] once, after all inserts (sorts the per-node lists by rank).
 *  3) [exact] / [completions] to query.
 */
class DigitTrie {

    private var sealed = false
    private val root = Node()

    /** Insert one word: id [wordId], rank [rank] (lower = better), digit sequence [digits]. */
    fun insert(digits: String, wordId: Int, rank: Int) {
        require(!sealed) { "trie is sealed" }
        var n = root
        // A node's bestRank covers every word below it, so it is a lower bound that makes
        // expanding a node before its words safe.
        if (rank < n.bestRank) n.bestRank = rank
        for (c in digits) {
            val d = c - '0'
            // Only letter keys 2..9 have child slots; 0, 1 or a non-digit fails here instead of
            // indexing out of range.
            require(d in 2..9) { "digit '$c' is not a letter key" }
            n = n.kidOrCreate(d)
            if (rank < n.bestRank) n.bestRank = rank
        }
        // Words and ranks are created and appended together, so index i of one always matches
        // index i of the other.
        val words = n.words ?: ArrayList<Int>(2).also { n.words = it }
        words.add(wordId)
        val ranks = n.ranks ?: ArrayList<Int>(2).also { n.ranks = it }
        ranks.add(rank)
    }

    /** Finalize: sort every node's word list by ascending rank. Further inserts are rejected. */
    fun seal() {
        // A second seal is a no-op; inserts after the first are rejected by require.
        if (sealed) return
        sortNode(root)
        sealed = true
    }

    private fun sortNode(n: Node) {
        val w = n.words
        val r = n.ranks
        if (w != null && r != null && w.size > 1) {
            // Words and ranks are parallel lists, so both are reordered by one index permutation
            // to stay aligned.
            val order = w.indices.sortedBy { r[it] }
            val sortedW = order.map { w[it] }
            val sortedR = order.map { r[it] }
            w.clear()
            w.addAll(sortedW)
            r.clear()
            r.addAll(sortedR)
        }
        n.kids?.forEach { it?.let(::sortNode) }
    }

    /** Node reached by [digits], or null if the path is missing or contains a non-letter digit. */
    private fun find(digits: String): Node? {
        var n = root
        for (c in digits) {
            val d = c - '0'
            if (d !in 2..9) return null
            n = n.kid(d) ?: return null
        }
        return n
    }

    /** Word ids stored exactly at [digits]. Empty if none or invalid digits. */
    fun exact(digits: String): List<Int> =
        find(digits)?.words ?: emptyList()

    /**
     * Up to [limit] word ids from the subtree strictly below [digits]
     * (longer key sequences only), in best-rank-first order.
     */
    fun completions(digits: String, limit: Int): List<Int> {
        // A zero or negative limit gives an empty list before any search.
        if (limit <= 0) return emptyList()
        val start = find(digits) ?: return emptyList()
        val out = ArrayList<Int>(limit)
        val pq = PriorityQueue<Item>(16) { a, b -> a.rank.compareTo(b.rank) }
        // Only children are queued, so words stored exactly at digits are excluded from
        // completions.
        start.kids?.forEach { k ->
            if (k != null) pq.add(Item(k.bestRank, k, -1))
        }
        while (pq.isNotEmpty() && out.size < limit) {
            val item = pq.poll()
            if (item.wordIdx >= 0) {
                // A concrete word: emit it and queue the node's next word.
                val ws = item.node.words ?: continue
                out.add(ws[item.wordIdx])
                val next = item.wordIdx + 1
                if (next < ws.size) {
                    // Ranks are sorted with words by seal, so the next index is never better than
                    // this one and the queue stays best-first.
                    pq.add(Item(item.node.ranks!![next], item.node, next))
                }
                continue
            }
            // A node: expand into its first word and its children.
            val n = item.node
            if (n.words != null) {
                // Index 0 is the node's best word once sealed; its rank may exceed bestRank, which
                // also counts descendants.
                pq.add(Item(n.ranks!![0], n, 0))
            }
            n.kids?.forEach { k ->
                if (k != null) pq.add(Item(k.bestRank, k, -1))
            }
        }
        return out
    }

    /** Queue entry: a node to expand ([wordIdx] = -1) or a word at [wordIdx] of [node]. */
    private class Item(val rank: Int, val node: Node, val wordIdx: Int)

    private class Node {
        var kids: Array<Node?>? = null
        var ranks: MutableList<Int>? = null
        var words: MutableList<Int>? = null
        var bestRank = Int.MAX_VALUE

        // Children are indexed by digit - 2 (digits 2..9).
        fun kid(d: Int): Node? = kids?.get(d - 2)

        fun kidOrCreate(d: Int): Node {
            // Eight slots, one per letter digit, allocated only when the node first gets a child.
            val k = kids ?: arrayOfNulls<Node>(8).also { kids = it }
            return k[d - 2] ?: Node().also { k[d - 2] = it }
        }
    }
}
