package click.coast.keypad.ime

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.LinearLayout

import click.coast.keypad.engine.Swipe

/**
 * The letter surface doubles as a swipe pad. Taps reach the child keys as
 * usual; once a drag goes well past the touch slop it is taken over here and
 * decoded against the measured key boxes.
 *
 *  - short motion  →  handled by the key under your finger
 *  - real drag     →  decode the swiped word
 */
@SuppressLint("ViewConstructor")
class KeypadGrid(
    context: Context,
    private val onSwipe: (String) -> Unit,
) : LinearLayout(context) {

    private var boxes: List<Swipe.KeyBox> = emptyList()
    private val points = ArrayList<Swipe.Point>(128)
    private var tracking = false
    private val slop = ViewConfiguration.get(context).scaledTouchSlop

    // Touch start, so we can tell a tap from a drag.
    private var downX = 0f
    private var downY = 0f

    private val trailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#1FD2EC")
        style = Paint.Style.STROKE
        strokeWidth = 9f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        alpha = 150
    }
    private val trail = Path()

    init {
        orientation = VERTICAL
        setWillNotDraw(false)
    }

    /** Hit-testing is done against raw key boxes, not child views. */
    fun setKeyBoxes(b: List<Swipe.KeyBox>) { boxes = b }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = when (ev.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
            downX = ev.x; downY = ev.y
            // The down point seeds the path, because later moves only reach this view once
            // interception has begun.
            points.clear(); points.add(Swipe.Point(ev.x, ev.y))
            tracking = false
            false
        }
        MotionEvent.ACTION_MOVE -> {
            // With no measured boxes there is nothing to decode against, so every motion stays
            // with the child keys.
            if (!tracking && boxes.isNotEmpty()) {
                val dx = ev.x - downX; val dy = ev.y - downY
                // A drag must travel more than twice the touch slop before the grid steals it;
                // comparing squared distances avoids a square root, and four times slop squared
                // equals two slops of radius.
                if (dx * dx + dy * dy > slop * slop * 4) {
                    tracking = true
                    true
                } else false
            } else false
        }
        else -> false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                if (tracking) {
                    points.add(Swipe.Point(ev.x, ev.y))
                    rebuildTrail()
                    invalidate()
                }
                // Consuming every move keeps the gesture here after interception, even while no
                // swipe is being tracked.
                return true
            }
            MotionEvent.ACTION_UP -> {
                if (tracking) {
                    points.add(Swipe.Point(ev.x, ev.y))
                    // Decode before finish(), which clears the points list that decode reads.
                    val word = Swipe.decode(points, boxes)
                    finish()
                    // Results shorter than two keys are dropped.
                    if (word.length >= 2) onSwipe(word)
                } else {
                    // Not a swipe: fall back to the default handling.
                    return super.onTouchEvent(ev)
                }
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                // An interrupted swipe is discarded without decoding.
                if (tracking) { finish(); return true }
            }
        }
        return super.onTouchEvent(ev)
    }

    private fun finish() {
        tracking = false
        points.clear()
        trail.reset()
        invalidate()
    }

    private fun rebuildTrail() {
        trail.reset()
        // The whole path is redrawn from every point on each move, so cost grows with swipe
        // length.
        points.forEachIndexed { i, p ->
            if (i == 0) trail.moveTo(p.x, p.y) else trail.lineTo(p.x, p.y)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (tracking && !trail.isEmpty) canvas.drawPath(trail, trailPaint)
    }

    /**
     * Walk the view tree, recording where every letter key sits, so swipes
     * can be decoded against the keys actually drawn.
     */
    fun measureKeyBoxes(keyOf: (View) -> Char?) {
        val out = ArrayList<Swipe.KeyBox>(12)
        for (i in 0 until childCount) {
            measureKeyBoxesWalk(this, keyOf, out, getChildAt(i), 0f, 0f)
        }
        setKeyBoxes(out)
    }

    private fun measureKeyBoxesWalk(
        grid: KeypadGrid,
        keyOf: (View) -> Char?,
        out: ArrayList<Swipe.KeyBox>,
        v: View,
        offX: Float,
        offY: Float,
    ) {
        if (v is LinearLayout && v != grid) {
            for (i in 0 until v.childCount) {
                // Child left and top are relative to their parent, so offsets pile up down the
                // tree to give grid coordinates.
                measureKeyBoxesWalk(grid, keyOf, out, v.getChildAt(i), offX + v.left, offY + v.top)
            }
            return
        }
        // Views the callback maps to null are skipped, so only letter keys produce boxes.
        val d = keyOf(v) ?: return
        out.add(Swipe.KeyBox(d, offX + v.left, offY + v.top, offX + v.right, offY + v.bottom))
    }
}
