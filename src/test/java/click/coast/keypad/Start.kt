package click.coast.keypad

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import click.coast.keypad.ime.SetupActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The host's part, as Android plays it: launches Setup, then types the digits of -Dkeys on the
 * keyboard connected to the Settings screen's Plain text field. Run: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test fun start() {
        val setup = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        save(setup.window.decorView, "target/setup.png")
        val kb = Keyboard()
        // Without -Dkeys nothing is typed, and only the empty field and strip are printed.
        kb.type(System.getProperty("keys", ""))
        println("field: ${kb.text}")
        println("strip: ${kb.strip().joinToString("  ")}")
        save(kb.view, "target/keypad.png")
    }

    private fun save(v: View, path: String) {
        val w = v.resources.displayMetrics.widthPixels
        // Width is pinned to the screen and height left unspecified, so the view reports its
        // natural height. Measuring and laying out first is required, because createBitmap throws
        // on a zero size.
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        v.layout(0, 0, v.measuredWidth, v.measuredHeight)
        val bitmap = Bitmap.createBitmap(v.measuredWidth, v.measuredHeight, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bitmap))
        // PNG is lossless, so the quality argument has no effect.
        File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved $path")
    }
}
