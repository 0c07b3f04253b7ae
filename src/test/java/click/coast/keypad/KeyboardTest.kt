/*
 * Exercises whole keyboard features end to end through the `Keyboard` host, which connects the
 * real `KeypadService` to one of the Settings screen's test-bench fields under Robolectric. Each
 * test taps, holds or swipes key views and reads back the field's text, the candidate strip and
 * the stored `Prefs`. Preferences changed mid-test, in code or through the Settings screen, reach
 * the keyboard only after `start`, which reconnects a field as a focus change would. Field indexes
 * pick input types: for example, index 1 is a password field, 8 a number field, 9 one whose Enter
 * sends a search action, and 7 one where Enter adds a newline.
 */
package click.coast.keypad

import android.content.Intent
import android.graphics.Insets
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import click.coast.keypad.ime.KeypadGrid
import click.coast.keypad.ime.Prefs
import click.coast.keypad.ime.SettingsActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The keyboard's jobs, each through the service connected to a real field. */
@RunWith(RobolectricTestRunner::class)
class KeyboardTest {
    /**
     * Builds a new `Prefs` over the application's storage on each read, so it sees what the
     * service and Settings wrote.
     */
    private val prefs get() = Prefs(RuntimeEnvironment.getApplication())

    /**
     * 43556 shows "Hello" as composing text ending at 5, while the strip lists the lowercase word.
     * Key 0 commits the word and adds a space. "next" moves to the second candidate, and tapping
     * the "the" chip replaces it.
     */
    @Test fun t9DigitsComposeCycleCommitAndZeroIsTheSpace() {
        val kb = Keyboard()
        kb.type("43556")
        assertEquals("Hello", kb.text)
        assertEquals(5, BaseInputConnection.getComposingSpanEnd(kb.field.text))
        assertEquals("hello", kb.strip()[0])
        kb.type("0843")
        assertEquals(listOf("the", "they"), kb.strip().take(2))
        kb.tap("next")
        assertEquals("Hello they", kb.text)
        kb.tap("the")
        kb.type("096753")
        assertEquals("Hello the world", kb.text)
    }

    /**
     * Field 6 ranks git first for 448; on field 0, hit leads. Tapping the home chip teaches home,
     * so the next 4663 puts it ahead of good. Turning offensive words off takes effect only at the
     * next `start`.
     */
    @Test fun codeFieldsLearnedWordsAndTheOffensiveSettingRankCandidates() {
        val kb = Keyboard(6)
        kb.type("448")
        assertEquals("git", kb.strip()[0])
        kb.start(0)
        kb.type("448")
        assertEquals("hit", kb.strip()[0])
        kb.type("04663")
        assertEquals("good", kb.strip()[0])
        kb.tap("home")
        kb.type("04663")
        assertEquals("home", kb.strip()[0])
        kb.type("03825")
        assertTrue(kb.strip().contains("fuck"))
        prefs.offensiveWords = false
        kb.start()
        kb.type("3825")
        assertFalse(kb.strip().contains("fuck"))
    }

    /**
     * In QWERTY, the add chip stores an unknown word in `learnedWords`. From then on, the prefix
     * "blo" offers it.
     */
    @Test fun addChipStoresAnUnknownWordThatIsOfferedFromThenOn() {
        prefs.mode = click.coast.keypad.engine.Layout.Mode.QWERTY
        val kb = Keyboard()
        kb.type("blorp")
        kb.tap("+ add \"blorp\"")
        assertEquals(setOf("blorp"), prefs.learnedWords)
        assertEquals(listOf("blorp"), kb.strip())
        kb.tap("␣")
        kb.type("blo")
        assertTrue(kb.strip().contains("blorp"))
    }

    /**
     * The mode key shows the current mode and cycles T9 → ABC → 123 → T9. In ABC, three taps on 4
     * give I, and 0 gives a space; in 123, 2 and 0 are typed as digits.
     */
    @Test fun modeKeyCyclesT9AbcAnd123AndShowsTheMode() {
        val kb = Keyboard()
        kb.tap("T9")
        assertTrue(kb.has("ABC"))
        assertTrue(kb.has("ABC — tap a key twice for its 2nd letter"))
        kb.type("4440")
        kb.tap("ABC")
        assertTrue(kb.has("123"))
        kb.type("20")
        assertEquals("I 20", kb.text)
        kb.tap("123")
        assertTrue(kb.has("T9"))
    }

    /**
     * The case key's label names the current case. Tapping Abc makes the word HELLO, ABC makes it
     * lowercase, and abc returns to Abc. After a "." typed from the #⚙ panel, the next word is
     * capitalised and the one after it is not.
     */
    @Test fun caseKeyCyclesAndSentencesStartCapitalised() {
        val kb = Keyboard()
        kb.type("43556")
        kb.tap("Abc")
        assertEquals("HELLO", kb.text)
        kb.tap("ABC")
        assertEquals("hello", kb.text)
        kb.tap("abc")
        assertTrue(kb.has("Abc"))
        kb.tap("#⚙")
        kb.tap(".")
        kb.type("096753096753")
        assertEquals("Hello. World world", kb.text)
    }

    /**
     * Holding 5 opens a popup of its letters. Choosing k inserts it, capitalised at the start, and
     * closes the popup.
     */
    @Test fun holdingADigitKeyOffersItsLettersExactly() {
        val kb = Keyboard()
        kb.key("5").performLongClick()
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        Keyboard.click(popup.contentView, "k")
        kb.idle()
        assertEquals("K", kb.text)
        assertFalse(popup.isShowing)
    }

    /**
     * Sums left/top offsets up the parent chain to get each key's centre in the grid's own
     * coordinates.
     */
    @Test fun swipeAcrossTheKeypadIsOneWordRepeatedLettersIncluded() {
        val kb = Keyboard()
        val grid = Keyboard.views(kb.view).filterIsInstance<KeypadGrid>().first()
        fun centre(d: Char): Pair<Float, Float> {
            var p = kb.key(d.toString())
            var x = p.width / 2f; var y = p.height / 2f
            while (p != grid) { x += p.left; y += p.top; p = p.parent as View }
            return x to y
        }
        val t = System.currentTimeMillis()
        fun send(action: Int, x: Float, y: Float) =
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
        // Between stops it sends four interpolated moves, then two moves at the stop itself so the
        // decoder sees a pause.
        fun swipe(keys: String) {
            val stops = keys.map(::centre)
            send(MotionEvent.ACTION_DOWN, stops[0].first, stops[0].second)
            stops.zipWithNext().forEach { (a, b) ->
                for (i in 1..4) send(MotionEvent.ACTION_MOVE, a.first + (b.first - a.first) * i / 4, a.second + (b.second - a.second) * i / 4)
                repeat(2) { send(MotionEvent.ACTION_MOVE, b.first, b.second) }
            }
            send(MotionEvent.ACTION_UP, stops.last().first, stops.last().second)
            kb.idle()
        }
        swipe("843")
        assertEquals("The", kb.text)
        kb.tap("0")
        // The path 4356 visits 5 once, yet the strip still offers hello, whose code 43556 repeats
        // it.
        swipe("4356")
        assertTrue(kb.strip().contains("hello"))
    }

    /**
     * Choosing QWERTY in Settings applies from the next `start`. ⇧ then the "L" key gives a
     * capital, and ⌫ removes only the typed ".". The 123 key switches back to the keypad.
     */
    @Test fun qwertyChosenInSettingsComposesAndItsKeysWork() {
        val kb = Keyboard()
        Keyboard.click(kb.settings.window.decorView, "QWERTY")
        kb.start()
        kb.type("hel")
        assertEquals("Hel", kb.text.take(3))
        kb.tap("⇧")
        kb.tap("L")
        kb.type("o")
        assertEquals("Hello", kb.text)
        kb.tap("␣")
        kb.tap(".")
        kb.tap("⌫")
        kb.tap("123")
        assertTrue(kb.has("T9"))
        assertEquals("Hello ", kb.text)
    }

    /**
     * The strip's second chip for hello is 👋, and tapping it replaces the composing word. 🙂 opens
     * the emoji panel. Once an emoji has been used, the panel gains a recent tab, whose name is
     * cut to five characters.
     */
    @Test fun emojiPanelSuggestionsAndRecent() {
        val kb = Keyboard()
        kb.type("43556")
        assertEquals("👋", kb.strip()[1])
        kb.tap("👋")
        kb.tap("🙂")
        assertTrue(kb.has("Faces"))
        kb.tap("😂")
        assertEquals("👋😂", kb.text)
        kb.tap("abc")
        kb.tap("🙂")
        assertEquals(listOf("😂"), prefs.recentEmoji)
        assertTrue(kb.has("Recen"))
    }

    /**
     * The listener records each key-down code with its Ctrl bit, so real key events can be told
     * apart from text.
     */
    @Test fun engineeringKeysTypeAndSendRealKeyEvents() {
        val kb = Keyboard()
        val keys = mutableListOf<Pair<Int, Int>>()
        kb.field.setOnKeyListener { _, code, e ->
            if (e.action == KeyEvent.ACTION_DOWN) keys += code to (e.metaState and KeyEvent.META_CTRL_ON); true
        }
        assertFalse(kb.has("Esc"))
        // Esc only appears once the #⚙ panel is open, and the same key closes it again.
        kb.tap("#⚙")
        kb.tap("/")
        kb.key("-").performLongClick()
        kb.tap("()")
        assertEquals("/--()", kb.text)
        // The cursor ends at 4, between the two parentheses.
        assertEquals(4, kb.field.selectionStart)
        kb.tap("Esc")
        // Ctrl applies to the next key only, so the second Left is sent without it.
        kb.tap("Ctrl")
        kb.tap("Left")
        kb.tap("Left")
        assertEquals(1, Keyboard.views(kb.view).count { it is TextView && it.text == "Esc" })
        for (k in listOf("^X", "^V", "^W")) kb.tap(k)
        val ctrl = KeyEvent.META_CTRL_ON
        assertEquals(
            listOf(KeyEvent.KEYCODE_ESCAPE to 0, KeyEvent.KEYCODE_DPAD_LEFT to ctrl, KeyEvent.KEYCODE_DPAD_LEFT to 0,
                KeyEvent.KEYCODE_X to ctrl, KeyEvent.KEYCODE_V to ctrl, KeyEvent.KEYCODE_W to ctrl),
            keys,
        )
        kb.tap("#⚙")
        assertFalse(kb.has("Esc"))
    }

    /**
     * An 800×480 dp screen has room for a side panel. The panel comes before key 1 in view order
     * while it sits on the left of the keypad.
     */
    @Test @Config(qualifiers = "w800dp-h480dp")
    fun handKeyMovesTheKeypadWithASidePanelWhereItFits() {
        val kb = Keyboard()
        // A navigation bar inset of 0 is kept, so the next one like it rebuilds nothing.
        val noBar = WindowInsets.Builder().setInsets(WindowInsets.Type.navigationBars(), Insets.NONE).build()
        // Applying the same insets twice must keep the same strip view, which shows the view was
        // not rebuilt.
        kb.view.dispatchApplyWindowInsets(noBar); kb.idle()
        val strip = (kb.view as ViewGroup).getChildAt(0)
        kb.view.dispatchApplyWindowInsets(noBar); kb.idle()
        assertSame(strip, (kb.view as ViewGroup).getChildAt(0))
        fun panelFirst() = Keyboard.views(kb.view).indexOfFirst { it is TextView && it.text == "Esc" } <
            Keyboard.views(kb.view).indexOfFirst { it.tag == '1' }
        assertTrue(panelFirst())
        // ▶ stores the LEFT hand, which moves the panel after the keypad. ◀ then shows ◆ and no
        // side panel.
        kb.tap("▶")
        assertEquals(click.coast.keypad.engine.Layout.Hand.LEFT, prefs.hand)
        assertFalse(panelFirst())
        kb.tap("◀")
        assertTrue(kb.has("◆"))
        assertFalse(kb.has("Esc"))
    }

    @Test fun backspaceTrimsTheWordThenDeletesAndRepeatsWhileHeldEnterSends() {
        val kb = Keyboard()
        kb.type("440843")
        // Held for 1000 ms, backspace first trims the composing word and then keeps deleting until
        // the field is empty. Afterwards, 44 gives "Hi", capitalised on the empty field.
        kb.touch("⌫", MotionEvent.ACTION_DOWN)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertEquals("", kb.text)
        kb.touch("⌫", MotionEvent.ACTION_UP)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        kb.type("44")
        assertEquals("Hi", kb.text)
        kb.start(9)
        var action = -1
        kb.field.setOnEditorActionListener { _, a, _ -> action = a; true }
        kb.type("843")
        // On field 9, Enter sends a search action and leaves "The" as typed. On field 7, it adds a
        // newline, and the next word is not capitalised.
        kb.tap("↵")
        assertEquals("The", kb.text)
        assertEquals(EditorInfo.IME_ACTION_SEARCH, action)
        kb.start(7)
        kb.type("4663")
        kb.tap("↵")
        kb.type("2")
        assertEquals("Good\na", kb.text)
    }

    /**
     * The password field shows only its PRIVATE status. Unknown words there get no add chip, and
     * the home chip tapped there is not learned, as the later 4663 on field 0 still shows good
     * first.
     */
    @Test fun privateAndCodeFieldsAreMarkedAndPrivateLearnsNothing() {
        val kb = Keyboard(1)
        assertEquals(listOf("PRIVATE — nothing is learned here"), kb.strip())
        kb.type("4663")
        assertEquals("good", kb.text)
        kb.tap("home")
        kb.type("0999")
        assertFalse(kb.strip().any { it.startsWith("+ add") })
        kb.start(8)
        // On the number field, the keyboard starts in 123 mode and keys type their digits.
        kb.type("4302")
        assertEquals("4302", kb.text)
        assertTrue(kb.has("123"))
        kb.start(0)
        kb.type("4663")
        assertEquals("good", kb.strip()[0])
        kb.start(5)
        assertEquals(listOf("CODE — engineering words first, no autocaps"), kb.strip())
    }

    /**
     * The word stored before start-up comes back with the full lexicon. 843 is typed during
     * start-up and still commits as "The".
     */
    @Test fun startUpLoadsTheFullLexiconAndTheLearnedWords() {
        prefs.learnedWords = setOf("blorp")
        // 843 is typed on the start-up lexicon, before the full one takes over.
        val kb = Keyboard(keys = "843")
        kb.type("025677")
        assertEquals("blorp", kb.strip()[0])
        kb.tap("blorp")
        assertEquals("The blorp", kb.text)
        kb.type("04663")
        assertTrue(kb.strip().contains("good"))
    }

    /**
     * The service is not an activity, so Android needs FLAG_ACTIVITY_NEW_TASK to start Settings
     * from it.
     */
    @Test fun gearKeyOpensSettings() {
        val kb = Keyboard()
        kb.tap("⚙")
        val started = shadowOf(kb.service).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, started.component?.className)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    /**
     * Left and Tall are picked through Settings, and the two toggles are set in code. All four
     * apply from the next field: ◀ shows, keys are 125% of their old height, there is no autocaps
     * and no 👋 chip.
     */
    @Test fun settingsReachAKeyboardOnItsNextField() {
        val kb = Keyboard()
        val normal = kb.key("1").layoutParams.height
        fun pick(label: String) = Keyboard.click(kb.settings.window.decorView, label)
        pick("Left"); pick("Tall")
        prefs.autoCapitalize = false
        prefs.emojiSuggestions = false
        kb.start()
        assertTrue(kb.has("◀"))
        assertEquals(normal * 125 / 100, kb.key("1").layoutParams.height)
        kb.type("43556")
        assertEquals("hello", kb.text)
        assertFalse(kb.strip().contains("👋"))
    }
}
