/*
 * Drives the setup and Settings screens through their own buttons under Robolectric, then checks
 * the activities they start and the `Prefs` they write. The setup screen re-reads whether the
 * keyboard is enabled when it resumes, so the test changes the enabled list and then pauses and
 * resumes it.
 */
package click.coast.keypad

import android.app.Activity
import android.content.Context
import android.provider.Settings
import android.text.InputType
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import click.coast.keypad.engine.Layout
import click.coast.keypad.ime.Prefs
import click.coast.keypad.ime.SettingsActivity
import click.coast.keypad.ime.SetupActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The setup and settings screens, through their own buttons. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * `prefs` shares the application's storage with both screens, so values set here are what they
     * load.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)

    /**
     * Every TextView's text under the window, buttons included, in view order.
     */
    private fun texts(a: Activity) = Keyboard.views(a.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

    private fun click(a: Activity, label: String) = Keyboard.click(a.window.decorView, label)

    /**
     * Before the keyboard is enabled, step 1 offers the keyboard list, and the later steps point
     * back to it.
     */
    @Test fun setupShowsEachStepsStateAndOpensTheRightScreens() {
        val controller = Robolectric.buildActivity(SetupActivity::class.java).setup()
        val setup = controller.get()
        assertTrue(texts(setup).containsAll(listOf("1", "2", "3", "Do step 1 first.")))
        assertTrue(texts(setup).any { it.startsWith("Nothing here needs an account") })
        click(setup, "Open keyboard list")
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(setup).nextStartedActivity.action)
        click(setup, "Open settings and test bench")
        assertEquals(SettingsActivity::class.java.name, shadowOf(setup).nextStartedActivity.component?.className)

        val imm = app.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Enabling the service by its class name and then resuming shows ✓, the enabled message
        // and the next step. The button for step 1 is gone.
        shadowOf(imm).setEnabledInputMethodInfoList(
            listOf(InputMethodInfo(app.packageName, "click.coast.keypad.ime.KeypadService", "12 Keys", null)))
        controller.pause().resume()
        assertTrue(texts(setup).containsAll(listOf("✓", "12 Keys is in your keyboard list.", "Choose 12 Keys")))
        assertFalse(texts(setup).contains("Open keyboard list"))
    }

    /**
     * Short sets the height scale to 80. Each On toggle flips its setting off and relabels itself
     * "Off".
     */
    @Test fun settingsStoresChoicesCountsWordsAndForgets() {
        prefs.learnedWords = setOf("zxq", "qwop")
        prefs.noteEmojiUsed("😂")
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        click(settings, "Setup")
        assertEquals(SetupActivity::class.java.name, shadowOf(settings).nextStartedActivity.component?.className)
        click(settings, "System keyboard settings")
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(settings).nextStartedActivity.action)

        click(settings, "Centre"); click(settings, "QWERTY"); click(settings, "Short")
        assertEquals(Layout.Hand.CENTER, prefs.hand)
        assertEquals(Layout.Mode.QWERTY, prefs.mode)
        assertEquals(80, prefs.heightScale)
        val toggles = Keyboard.views(settings.window.decorView).filter { it is Button && it.text == "On" }
        toggles.forEach { it.performClick() }
        assertFalse(prefs.offensiveWords || prefs.emojiSuggestions || prefs.autoCapitalize)
        assertEquals("Off", (toggles[0] as Button).text)

        assertTrue(texts(settings).any { it.startsWith("Words you have added: 2.") })
        // The test bench has 10 fields. Index 1 is a password field and index 8 a number field,
        // the types `KeyboardTest` relies on.
        val fields = Keyboard.views(settings.window.decorView).filterIsInstance<EditText>()
        assertEquals(10, fields.size)
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, fields[1].inputType)
        assertEquals(InputType.TYPE_CLASS_NUMBER, fields[8].inputType)

        // Forgetting clears both the added words and the recent emoji, and the toast reports the
        // count of words deleted.
        click(settings, "Forget everything 12 Keys has learned")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Deleted 2 saved words."))
        assertTrue(prefs.learnedWords.isEmpty() && prefs.recentEmoji.isEmpty())
    }
}
