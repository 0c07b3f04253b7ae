package click.coast.keypad.engine

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * Swipe decoding: one continuous path across the 12 keys yields the ordered digits typed,
 * keeping a key passed over only when the finger paused or turned there; the first and last keys are always kept.
 */
object Swipe {

    data class Point(val x: Float, val y: Float)

    data class KeyBox(val digit: Char, val left: Float, val top: Float, val right: Float, val bottom: Float) {
        fun contains(x: Float, y: Float) = x >= left && x < right && y >= top && y < bottom
        val cx get() = (left + right) / 2f
        val cy get() = (top + bottom) / 2f
    }

    data class Tuning(
        val dwellSamples: Int = 3,      // consecutive samples in one key that count as a pause
        val cornerDegrees: Double = 55.0,
        val minSegment: Float = 6f,     // minimum distance between samples for a heading estimate
    )

    /** Decode [path] across [keys] into the typed digit string. Only keys '2' to '9' are kept. */
    fun decode(path: List<Point>, keys: List<KeyBox>, tuning: Tuning = Tuning()): String {
        /**
         * A single sample gives no path to decode, so anything shorter than two points types
         * nothing.
         */
        if (path.size < 2) return ""

        data class Run(val digit: Char, var count: Int, val startIdx: Int, var endIdx: Int)

        val runs = ArrayList<Run>()
        path.forEachIndexed { i, p ->
            val k = keys.firstOrNull { it.contains(p.x, p.y) } ?: return@forEachIndexed
            val last = runs.lastOrNull()
            if (last != null && last.digit == k.digit) {
                last.count++
                last.endIdx = i
            } else {
                runs.add(Run(k.digit, 1, i, i))
            }
        }
        if (runs.isEmpty()) return ""

        val out = StringBuilder()
        runs.forEachIndexed { runIndex, run ->
            val letter = run.digit in '2'..'9'
            if (!letter) return@forEachIndexed
            // Endpoints are judged among all runs, so a path that starts on '1' or '*' does not
            // force its next letter key to be kept.
            val isEndpoint = runIndex == 0 || runIndex == runs.lastIndex
            val dwelt = run.count >= tuning.dwellSamples
            val turned = hasCorner(path, run.startIdx, run.endIdx, tuning)
            // Skipping a repeat of the last appended digit means two kept runs of the same key,
            // split by a dropped key, type one digit.
            if ((isEndpoint || dwelt || turned) && (out.isEmpty() || out.last() != run.digit)) {
                out.append(run.digit)
            }
        }
        return out.toString()
    }

    private fun hasCorner(path: List<Point>, from: Int, to: Int, t: Tuning): Boolean {
        // A heading needs at least one sample before and after the run, so runs spanning fewer
        // than three indices never count as turns.
        if (to - from < 2) return false
        val before = direction(path, from, -1, t.minSegment) ?: return false
        val after = direction(path, to, +1, t.minSegment) ?: return false
        var d = abs(after - before)
        // Folds the wrapped difference into 0..180, e.g. headings 170 and -170 differ by 20
        // degrees, not 340.
        if (d > 180.0) d = 360.0 - d
        // before points back along the path, so going straight on gives 180 and the turn is the
        // rest.
        return 180.0 - d >= t.cornerDegrees
    }

    private fun direction(path: List<Point>, idx: Int, step: Int, minSegment: Float): Double? {
        val a = path.getOrNull(idx) ?: return null
        var i = idx + step
        // Walks outward until a sample lies minSegment away, so jitter within a few units does not
        // set a heading.
        while (i in path.indices) {
            val b = path[i]
            val dx = (b.x - a.x).toDouble()
            val dy = (b.y - a.y).toDouble()
            if (hypot(dx, dy) >= minSegment) return Math.toDegrees(atan2(dy, dx))
            i += step
        }
        return null
    }

    /** Convenience: 3-column keypad cell layout for a given grid. Rows: 123 / 456 / 789 / *0#. */
    fun keypadBoxes(left: Float, top: Float, keyW: Float, keyH: Float, gap: Float = 0f): List<KeyBox> {
        val rows = listOf(listOf('1', '2', '3'), listOf('4', '5', '6'), listOf('7', '8', '9'), listOf('*', '0', '#'))
        return rows.flatMapIndexed { r, digits ->
            digits.mapIndexed { c, d ->
                val l = left + c * (keyW + gap)
                val t = top + r * (keyH + gap)
                // Right and bottom edges are exclusive in contains, so with gap 0 a point on a
                // shared border belongs to one key only.
                KeyBox(d, l, t, l + keyW, t + keyH)
            }
        }
    }
}
