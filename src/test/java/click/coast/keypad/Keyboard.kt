package click.coast.keypad

import android.os.Binder
import android.os.IBinder
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.TextView
import click.coast.keypad.ime.KeypadService
import click.coast.keypad.ime.KeypadView
import click.coast.keypad.ime.SettingsActivity
import org.robolectric.Robolectric
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowViewRootImpl
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Test host: the keyboard service, connected as Android connects it to test-bench field
 * [fieldIndex] of the Settings screen, with the full lexicon loaded.
 */
class Keyboard(var fieldIndex: Int = 0, keys: String = "") {
    /**
     * The Settings screen holds the test-bench fields the service types into.
     */
    val settings: SettingsActivity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    val service: KeypadService = Robolectric.buildService(KeypadService::class.java).create().get()

    init {
        // Android gives the focused window the key events that the keyboard sends.
        Shadow.extract<ShadowViewRootImpl>(settings.window.decorView.viewRootImpl).callWindowFocusChanged(true)
        // The system hands the keyboard's window a token and shows it; here the window is
        // shown directly, so its views are attached and laid out.
        ReflectionHelpers.callInstanceMethod<Any>(service.window, "setToken", ClassParameter.from(IBinder::class.java, Binder()))
        // Showing the window attaches and lays out its views.
        service.window.show()
        // Waits for the loader thread; whatever it posts to the main looper runs only at the next
        // idle.
        Thread.getAllStackTraces().keys.filter { it.name == "keypad-lexicon" }.forEach { it.join() }
        start(keys = keys)
    }

    /**
     * Fields are counted in view order, depth first.
     */
    val field: EditText get() = views(settings.window.decorView).filterIsInstance<EditText>()[fieldIndex]

    /** The keyboard's current view: the service makes a new one on each mode or layout change. */
    val view: View get() = views(service.window.window!!.decorView).first { it is KeypadView }

    val text: String get() = this.field.text.toString()

    /**
     * Connects field [index] and starts input, as the system does when a field takes focus; [keys]
     * are typed before any work posted meanwhile runs, such as the full lexicon taking over.
     */
    fun start(index: Int = fieldIndex, keys: String = "") {
        fieldIndex = index
        field.requestFocus()
        val info = EditorInfo()
        (service.onCreateInputMethodInterface() as InputMethod).startInput(field.onCreateInputConnection(info), info)
        // Android asks for the input view once and keeps it across fields.
        if (views(service.window.window!!.decorView).none { it is KeypadView }) service.setInputView(service.onCreateInputView())
        service.onStartInputView(info, false)
        service.showWindow(true)
        // Keys go in before idle, so work posted meanwhile, such as the full lexicon taking over,
        // has not run yet.
        keys.forEach { key(it.toString()).performClick() }
        idle()
    }

    /**
     * Runs work posted to the main thread, such as the strip refreshing after a tap.
     */
    fun idle() = ShadowLooper.idleMainLooper()

    /** The key with [label]; a digit key by its digit. */
    fun key(label: String): View = views(view).let { all ->
        all.firstOrNull { label.length == 1 && it.tag == label[0] }
            ?: all.first { it is TextView && it.text.toString() == label }
    }

    /**
     * Exact text match on any TextView, keys and chips alike.
     */
    fun has(label: String) = views(view).any { it is TextView && it.text.toString() == label }

    fun tap(label: String) { key(label).performClick(); idle() }

    fun type(keys: String) = keys.forEach { tap(it.toString()) }

    /**
     * One event at (1, 1) on the current clock, to hold a key down or let it go.
     */
    fun touch(label: String, action: Int) {
        val t = SystemClock.uptimeMillis()
        key(label).dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1f, 1f, 0)); idle()
    }

    /** The candidate strip's chips, or its status line. */
    fun strip(): List<String> = views(view).filterIsInstance<TextView>()
        .filter { (it.parent as? View)?.parent is android.widget.HorizontalScrollView }
        .map { it.text.toString() }

    companion object {
        /** Clicks the button labelled [label] below [root]. */
        fun click(root: View, label: String) =
            views(root).first { it is android.widget.Button && it.text == label }.performClick()

        /**
         * Pre-order: a parent comes before its children, and earlier children before later ones;
         * tests compare positions in this list.
         */
        fun views(v: View): List<View> =
            listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    }
}
