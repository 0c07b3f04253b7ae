package click.coast.keypad.ime

import android.content.Intent
import android.content.res.Configuration
import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import click.coast.keypad.engine.Bigrams
import click.coast.keypad.engine.CaseMode
import click.coast.keypad.engine.InputMode
import click.coast.keypad.engine.Layout
import click.coast.keypad.engine.Lexicon
import click.coast.keypad.engine.Predictor
import click.coast.keypad.engine.Session
import click.coast.keypad.engine.UserModel
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * The input method. Owns the [Session] (state) and the [KeypadView] (UI), and writes the
 * resulting edits to the [InputConnection].
 *
 * The lexicon + bigram models are built **off the main thread**; input works immediately
 * with a small bootstrap lexicon and the full predictions take over once loading finishes.
 */
class KeypadService : InputMethodService() {

    private lateinit var prefs: Prefs
    private lateinit var user: UserModel
    private lateinit var session: Session
    private var view: KeypadView? = null
    /** The mode to go back to after a number field, which types in 123. */
    private var modeBeforeNumber: InputMode? = null
    private val ready = AtomicBoolean(false)

    private val callbacks = object : KeypadView.Callbacks {
        override fun onKey(key: Char) {
            val edit = session.press(key)
            // A key that leaves a word in progress only updates the composing preview; the edit is
            // committed only once nothing is pending.
            if (session.pending.isNotEmpty()) {
                currentInputConnection?.setComposingText(session.preview(), 1)
            } else if (edit != Session.Edit.NONE) {
                apply(edit)
            }
            refreshStrip()
        }

        override fun onLetter(letter: Char) {
            session.pressLetter(letter)
            currentInputConnection?.setComposingText(session.preview(), 1)
            refreshStrip()
        }

        override fun onLetterDirect(letter: Char) {
            apply(session.pressDirect(letter))
            refreshStrip()
        }

        override fun onSwipe(pathDigits: String) {
            session.swipe(pathDigits)
            currentInputConnection?.setComposingText(session.preview(), 1)
            refreshStrip()
        }

        override fun onCycleCase() {
            session.cycleCase()
            if (session.pending.isNotEmpty()) currentInputConnection?.setComposingText(session.preview(), 1)
            // Rebuild the view so it reflects the new case.
            setInputView(onCreateInputView())
        }

        override fun onCycleMode() {
            session.cycleMode()
            // Rebuild the view for the new mode.
            setInputView(onCreateInputView())
        }

        override fun onCommit(index: Int) {
            apply(session.commit(index))
            refreshStrip()
        }

        override fun onCycle() {
            session.cycle()
            currentInputConnection?.setComposingText(session.preview(), 1)
            refreshStrip()
        }

        override fun onSpace() {
            // With no word pending there is nothing to commit, so the space goes straight to the
            // editor and bypasses the session.
            if (session.pending.isEmpty()) currentInputConnection?.commitText(" ", 1)
            else apply(session.space())
            refreshStrip()
        }

        override fun onText(text: String) { apply(session.literal(text)); refreshStrip() }

        override fun onEmoji(emoji: String) { apply(session.emoji(emoji)); refreshStrip() }

        override fun onPair(open: String, close: String) {
            // Insert a symbol as a pair (e.g. "(" + ")") with the cursor between them.
            val ic = currentInputConnection ?: return
            apply(session.literal(open))       // the opening half
            // A new cursor position of 0 leaves the cursor before the closing half, between the pair.
            ic.commitText(close, 0)            // the closing half
        }

        override fun onBackspace() {
            val ic = currentInputConnection ?: return
            // Backspace first trims the word being composed; only when nothing is pending does it
            // delete text already in the editor.
            if (session.pending.isNotEmpty()) {
                session.backspace()
                ic.setComposingText(session.preview(), 1)
                refreshStrip()
            } else {
                // The session's copy of the text loses the char too, so casing and context follow.
                session.backspace()
                sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL)
            }
        }

        // A real keyboard keycode — send the matching event to the editor, committing any
        // live word first so it isn't left dangling as composing.
        override fun onKeyEvent(keyCode: Int, metaState: Int) {
            val ic = currentInputConnection ?: return
            // The live word is committed before the key event so the event acts on final text
            // instead of a composing span.
            if (session.pending.isNotEmpty()) apply(session.commit())
            val now = System.currentTimeMillis()
            ic.sendKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, metaState))
            ic.sendKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0, metaState))
            refreshStrip()
        }

        override fun onEnter() {
            if (session.pending.isNotEmpty()) apply(session.commit())
            // A null editor info, an action of none/unspecified or a field flagged with no enter
            // action (multi-line) falls back to a plain Enter key; any other action is performed
            // by the editor.
            val action = currentInputEditorInfo?.imeOptions?.and(EditorInfo.IME_MASK_ACTION)
            val noEnterAction = (currentInputEditorInfo?.imeOptions ?: 0) and EditorInfo.IME_FLAG_NO_ENTER_ACTION != 0
            if (action == null || action == EditorInfo.IME_ACTION_NONE || action == EditorInfo.IME_ACTION_UNSPECIFIED || noEnterAction) {
                sendDownUpKeyEvents(KeyEvent.KEYCODE_ENTER)
            } else {
                currentInputConnection?.performEditorAction(action)
            }
            refreshStrip()
        }

        override fun onAddWord() {
            val word = session.learnPending()
            // Blank results are skipped so an empty pending word never reaches the stored learned
            // list.
            if (word.isNotBlank()) prefs.addLearnedWord(word)
            refreshStrip()
        }

        override fun onSwitchKeyboard() { switchToNextInputMethod(false) }

        // Open the system input-method picker.
        override fun onPickKeyboard() {
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showInputMethodPicker()
        }

        override fun onOpenSettings() {
            startActivity(Intent(this@KeypadService, SettingsActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        // The layout setting changed: re-apply prefs and rebuild the view.
        override fun onLayoutChanged() {
            applyPrefs(session)
            setInputView(onCreateInputView())
        }
    }

    override fun onCreate() {
        super.onCreate()
        prefs = Prefs(this)
        // Learned words are loaded into the user model before any session exists, so both the
        // bootstrap and the full session share the same user model.
        user = UserModel().also { m -> prefs.learnedWords.forEach { m.add(it) } }
        // Start with a tiny bootstrap lexicon so typing works instantly.
        session = Session(Predictor(lexicon = Lexicon.of("the", "and", "you")), user)
        thread(name = "keypad-lexicon", isDaemon = true) {
            val lex = assets.open("lexicon.tsv").bufferedReader().use { Lexicon.fromTsv(it.lineSequence()) }
            // A missing or malformed bigram file falls back to an empty model, while a lexicon
            // failure is not caught and ends the loader thread, leaving the bootstrap session in
            // place.
            val big = runCatching {
                assets.open("bigrams.tsv").bufferedReader().use { Bigrams.fromTsv(it.lineSequence()) }
            }.getOrDefault(Bigrams.EMPTY)
            val real = Session(Predictor(lexicon = lex, bigrams = big, user = user), user)
            // The new session is built off the main thread, so prefs are applied to it before it
            // becomes visible rather than after the swap.
            applyPrefs(real)
            // The swap happens on the main thread so callbacks never see the session change
            // mid-event. A field may be open by then: the word in progress is written, and the
            // text so far and the field's mode, case and code mode carry over (the private flag
            // lives in the shared user model).
            Handler(mainLooper).post {
                if (session.pending.isNotEmpty()) apply(session.commit())
                real.literal(session.snapshotText())
                real.mode = session.mode; real.caseMode = session.caseMode; real.codeMode = session.codeMode
                session = real; ready.set(true); view?.bind(session)
                view?.onFieldChanged(session.privateField, session.codeMode, true)
            }
        }
    }

    override fun onCreateInputView(): View =
        KeypadView(this, prefs, callbacks).also { view = it; it.bind(session) }

    private fun applyPrefs(s: Session) {
        s.offensiveWords = prefs.offensiveWords
        s.emojiSuggestions = prefs.emojiSuggestions
        s.qwerty = prefs.mode == Layout.Mode.QWERTY
    }

    private fun refreshStrip() {
        view?.showCandidates(session.candidates, session.selection, session.addableWord())
    }

    private fun apply(edit: Session.Edit) {
        val ic = currentInputConnection ?: return
        // Finishing the composing span first makes the deletion count from committed text, so the
        // replacement removes exactly deleteBefore characters before inserting.
        if (edit.deleteBefore > 0) {
            ic.finishComposingText()
            ic.deleteSurroundingText(edit.deleteBefore, 0)
            ic.commitText(edit.insert, 1)
        } else {
            ic.commitText(edit.insert, 1)
        }
    }

    override fun onStartInputView(info: EditorInfo, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        // Each new field starts from a clean session so pending text from a previous field is not
        // composed into this one.
        session.reset()
        if (!prefs.imeHasRun) prefs.imeHasRun = true
        val klass = info.inputType and InputType.TYPE_MASK_CLASS
        val variation = info.inputType and InputType.TYPE_MASK_VARIATION
        val isPassword = when (klass) {
            InputType.TYPE_CLASS_TEXT -> variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
            InputType.TYPE_CLASS_NUMBER -> variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD
            else -> false
        }
        val noLearn = (info.imeOptions and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING) != 0
        // Password fields and fields that ask for no personalized learning are both treated as
        // private.
        session.privateField = isPassword || noLearn
        // Code mode when the field disables suggestions, or is a URI / e-mail / password field.
        val noSuggestions = (info.inputType and InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) != 0
        session.codeMode = noSuggestions ||
            variation == InputType.TYPE_TEXT_VARIATION_URI ||
            variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS ||
            isPassword
        // Auto-capitalize sentences for prose; leave verbatim case for code / URLs / passwords.
        session.caseMode = if (prefs.autoCapitalize && !session.codeMode) CaseMode.SENTENCE else CaseMode.LOWER
        applyPrefs(session)
        if (klass == InputType.TYPE_CLASS_NUMBER) {
            if (session.mode != InputMode.NUM) modeBeforeNumber = session.mode
            session.mode = InputMode.NUM
        } else {
            modeBeforeNumber?.let { session.mode = it }
            modeBeforeNumber = null
        }
        // Settings may have changed the layout, hand or key height since the view was built, and
        // the strip still holds the last field's candidates.
        view?.bind(session)
        // The view is told whether the full models are loaded yet, which the ready flag only flips
        // after the swap.
        view?.onFieldChanged(session.privateField, session.codeMode, ready.get())
    }

    override fun onFinishInputView(finishingInput: Boolean) {
        super.onFinishInputView(finishingInput)
        session.reset()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // A fresh view is created because the existing one was laid out for the old configuration.
        setInputView(onCreateInputView())
    }
}
