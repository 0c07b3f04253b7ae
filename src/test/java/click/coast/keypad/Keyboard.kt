package click.coast.keypad

import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.TextView
import click.coast.keypad.ime.KeypadService
import click.coast.keypad.ime.SettingsActivity
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper

/**
 * Test host: the keyboard service, connected as Android connects it to test-bench field
 * [fieldIndex] of the Settings screen, with the full lexicon loaded.
 */
class Keyboard(fieldIndex: Int = 0) {
    val settings: SettingsActivity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    val field: EditText = views(settings.window.decorView).filterIsInstance<EditText>()[fieldIndex]
    val service: KeypadService = Robolectric.buildService(KeypadService::class.java).create().get()
    lateinit var view: View

    init {
        Thread.getAllStackTraces().keys.filter { it.name == "keypad-lexicon" }.forEach { it.join() }
        start()
    }

    /** Connects the field and starts input, as the system does when the field takes focus. */
    fun start() {
        field.requestFocus()
        val info = EditorInfo()
        val ic = field.onCreateInputConnection(info)
        (service.onCreateInputMethodInterface() as InputMethod).startInput(ic, info)
        view = service.onCreateInputView()
        service.setInputView(view)
        service.onStartInputView(info, false)
        idle()
    }

    fun idle() = ShadowLooper.idleMainLooper()

    /** Taps the key with [label] (a digit key by its digit), then lets the main looper run. */
    fun tap(label: String) {
        val all = views(view)
        val key = all.firstOrNull { label.length == 1 && it.tag == label[0] }
            ?: all.first { it is TextView && it.text.toString() == label }
        key.performClick()
        idle()
    }

    fun type(keys: String) = keys.forEach { tap(it.toString()) }

    /** The candidate strip's chips and status line, in order. */
    fun strip(): List<String> = views(view).filterIsInstance<TextView>()
        .filter { (it.parent as? View)?.parent is android.widget.HorizontalScrollView }
        .map { it.text.toString() }

    val text: String get() = this.field.text.toString()

    companion object {
        fun views(v: View): List<View> =
            listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    }
}
