package click.coast.keypad.engine

/**
 * The keyboard engine: everything that decides what goes on screen, with no
 * Android in it.
 */
class Session(
    private val predictor: Predictor,
    private val user: UserModel = UserModel(),
    /** Clock used for multi-tap timing. */
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {
    var pending = ""
        private set
    var pendingLetters = ""
        private set
    var selection = 0
        private set
    var candidates: List<Candidate> = emptyList()
        private set
    /**
     * QWERTY composes against the letters typed rather than against digits.
     * Changing layout discards whatever is mid-compose.
     */
    var qwerty = false
        set(value) {
            if (field != value) {
                field = value
                // Pending digits and letters are cleared together, since QWERTY predictions depend
                // on pendingLetters matching pending.
                clearPending()
            }
        }

    /** Set while the pending digits come from a swipe path. */
    private var swiped = false

    /** The last committed word, used as prediction context. */
    var previousWord: String? = null
        private set

    /** Local copy of what has been written, used for casing and shorthand detection. */
    private val text = StringBuilder()

    /**
     * Multi-tap state: the key being cycled, the index into its letters and the
     * time of its last press.
     */
    private var mtKey: Char? = null
    private var mtIndex = 0
    private var mtAt = 0L

    /** Switching mode drops the pending word and any multi-tap in progress. */
    var mode: InputMode = InputMode.T9
        set(value) {
            if (field != value) {
                // Ends the multi-tap before the mode changes, so a later press in ABC never cycles
                // a letter typed before the switch.
                flushMultiTap()
                // The pending word is discarded, not committed.
                clearPending()
                field = value
            }
        }

    /** Capitalisation applied to committed words and typed letters. */
    var caseMode = CaseMode.SENTENCE

    /** Pauses learning in the user model. */
    var privateField: Boolean
        get() = user.paused
        set(value) { user.paused = value }

    var codeMode: Boolean
        get() = predictor.codeMode
        set(value) { predictor.codeMode = value }

    var offensiveWords: Boolean
        get() = predictor.offensiveWords
        set(value) { predictor.offensiveWords = value }

    var emojiSuggestions: Boolean
        get() = predictor.emojiSuggestions
        set(value) { predictor.emojiSuggestions = value }

    /** True while a multi-tap key is active. */
    val multiTapPending: Boolean get() = mtKey != null

    /** True when something is pending that no word candidate (or the predictor) knows. */
    val pendingIsUnknown: Boolean
        get() = pending.isNotEmpty() && (candidates.none { !it.isEmoji } || predictor.isUnknown(pending))

    /** Whether the text, ignoring the last [dropLast] chars and trailing blanks, ends a sentence. */
    private fun atSentenceStart(dropLast: Int = 0): Boolean {
        // When the text is shorter than dropLast, nothing is dropped and the whole text is
        // checked.
        val t = if (dropLast > 0 && text.length >= dropLast) text.substring(0, text.length - dropLast) else text.toString()
        val trimmed = t.trimEnd()
        // Empty text counts as a sentence start, so the very first word is capitalised in SENTENCE
        // mode.
        return trimmed.isEmpty() || trimmed.last() in ".!?"
    }

    private fun applyCase(s: String, sentenceStart: Boolean): String = when (caseMode) {
        CaseMode.SENTENCE -> if (sentenceStart && s.isNotEmpty()) s[0].uppercaseChar() + s.substring(1) else s
        CaseMode.UPPER -> s.uppercase()
        CaseMode.LOWER -> s.lowercase()
    }

    /** The word to add to the user's bank: the pending spelling, if it is unknown; none in a private field. */
    fun addableWord(): String {
        if (!pendingIsUnknown || privateField) return ""
        return pendingLetters.ifEmpty { pending }
    }

    /** A keypad press, handled according to the current input mode; 0 is the space but in NUM. */
    fun press(key: Char): Edit = if (key == '0' && mode != InputMode.NUM) space() else when (mode) {
        InputMode.NUM -> {
            flushMultiTap()
            literal(key.toString())
        }
        InputMode.ABC -> pressMultiTap(key)
        InputMode.T9 -> if (key in '2'..'9') {
            // A digit after a swipe starts a new word: the swiped path is dropped rather than
            // extended.
            if (swiped) {
                pending = ""
                swiped = false
            }
            pending += key
            selection = 0
            refresh()
            Edit.NONE
        } else {
            literal(key.toString())
        }
    }

    /**
     * Multi-tap: repeated presses of the same key within the timeout cycle
     * through its letters, replacing the letter just written.
     */
    private fun pressMultiTap(key: Char): Edit {
        val letters = Keymap.LETTERS[key]
        if (letters == null) {
            flushMultiTap()
            return literal(key.toString())
        }

        val now = nowMs()
        // A press of the same key after MULTITAP_TIMEOUT_MS (900 ms) starts a new letter instead
        // of cycling; a different key always does.
        val sameKeyStillLive = key == mtKey && now - mtAt < MULTITAP_TIMEOUT_MS
        if (sameKeyStillLive) {
            // Wraps round: on a key with letters "abc", the fourth press within the timeout gives
            // 'a' again.
            mtIndex = (mtIndex + 1) % letters.length
            mtAt = now
            // Case is judged on the text before the letter being replaced, so a cycled first
            // letter of a sentence stays capitalised.
            val ch = applyCase(letters[mtIndex].toString(), atSentenceStart(1))
            // Drops the letter written by the previous press of this key, so the cycle replaces it
            // in place. Edit(1, ch) asks the field to delete that one char too.
            text.setLength(text.length - 1)
            text.append(ch)
            return Edit(1, ch)
        }
        flushMultiTap()
        mtKey = key
        mtIndex = 0
        mtAt = now
        val ch = applyCase(letters[0].toString(), atSentenceStart())
        text.append(ch)
        return Edit(0, ch)
    }

    /** A letter typed on the QWERTY layout, composed alongside its keypad digit. */
    fun pressLetter(letter: Char) {
        // Letters with no keypad digit are ignored entirely, leaving pending untouched.
        val digit = Keymap.digitFor(letter) ?: return
        flushMultiTap()
        // A letter after a swipe starts a new word, as a digit does in T9.
        if (swiped) clearPending()
        pendingLetters += letter.lowercaseChar()
        pending += digit
        selection = 0
        refresh()
    }

    /** Writes a letter directly, committing any pending word first. */
    fun pressDirect(letter: Char): Edit {
        // The pending word is committed first so its case is judged before this letter is
        // appended.
        val committed = if (pending.isNotEmpty()) commit().insert else ""
        flushMultiTap()
        val ch = applyCase(letter.toString(), atSentenceStart())
        text.append(ch)
        return Edit(0, committed + ch)
    }

    fun snapshotText(): String = text.toString()

    /**
     * A swipe traced `pathDigits`. It is predicted as one word and commits
     * through the ordinary `commit()`, learning included. An empty path is
     * ignored.
     */
    fun swipe(pathDigits: String) {
        if (pathDigits.isEmpty()) return
        flushMultiTap()
        // The swipe types in T9, and any pending word, QWERTY letters included, is cleared before
        // the swipe digits replace it.
        mode = InputMode.T9
        clearPending()
        pending = pathDigits
        swiped = true
        refresh()
    }

    /**
     * Deletes from the pending word first, then from the local text; false when
     * there was nothing to delete.
     */
    fun backspace(): Boolean {
        flushMultiTap()
        if (pending.isNotEmpty()) {
            pending = pending.dropLast(1)
            // In QWERTY, pendingLetters and pending grow in step, so both lose their last char;
            // outside QWERTY pendingLetters is empty.
            if (pendingLetters.isNotEmpty()) {
                pendingLetters = pendingLetters.dropLast(1)
            }
            selection = 0
            refresh()
            return true
        }
        if (text.isNotEmpty()) {
            text.deleteCharAt(text.length - 1)
            // Context follows the text after the deletion, so deleting back into a word makes it
            // the previous word again.
            previousWord = lastWordOf(text)
            return true
        }
        return false
    }

    /** Ends any multi-tap cycle, keeping the letter already written. */
    fun flushMultiTap() {
        mtKey = null
        mtIndex = 0
    }

    fun cycle() {
        if (candidates.isEmpty()) return
        // Wraps from the last candidate back to the first.
        selection = (selection + 1) % candidates.size
    }

    /** Shift: sentence → upper → lower → sentence. */
    fun cycleCase(): CaseMode {
        caseMode = when (caseMode) {
            CaseMode.SENTENCE -> CaseMode.UPPER
            CaseMode.UPPER -> CaseMode.LOWER
            CaseMode.LOWER -> CaseMode.SENTENCE
        }
        return caseMode
    }

    /** NUM → T9 → ABC → NUM. */
    fun cycleMode(): InputMode {
        mode = when (mode) {
            InputMode.NUM -> InputMode.T9
            InputMode.T9 -> InputMode.ABC
            InputMode.ABC -> InputMode.NUM
        }
        return mode
    }

    /**
     * What commit would write: the selected candidate if there is one, the raw
     * pending input if not, with case applied.
     */
    fun preview(): String {
        // A selection past the end of the list falls back to the raw letters, or to the digits if
        // none were typed.
        val raw = candidates.getOrNull(selection)?.word
            ?: pendingLetters.ifEmpty { pending }
        return applyCase(raw, atSentenceStart())
    }

    fun commit(index: Int = selection): Edit {
        if (pending.isEmpty()) return Edit.NONE
        val cand = candidates.getOrNull(index)

        // An emoji goes out as is and is neither cased nor learned.
        if (cand != null && cand.isEmoji) {
            text.append(cand.word)
            clearPending()
            return Edit(0, cand.word)
        }

        // The uncased word is learned and kept as context; only the written text gets the case.
        val word = cand?.word ?: pendingLetters.ifEmpty { pending }
        val styled = applyCase(word, atSentenceStart())

        text.append(styled)
        user.learn(word, previousWord)
        previousWord = word
        clearPending()

        // The insert is the word with case applied, as written into the field.
        return Edit(0, styled)
    }

    fun space(): Edit {
        flushMultiTap()
        val committed = if (pending.isNotEmpty()) commit().insert else ""
        text.append(' ')
        return Edit(0, "$committed ")
    }

    /** A literal that isn't part of a word: ., ;, - ( ) etc. */
    fun literal(ch: String): Edit {
        flushMultiTap()
        val committed = if (pending.isNotEmpty()) commit().insert else ""
        text.append(ch)
        // A sentence end breaks the prediction context, so the next word is predicted without a
        // previous word.
        if (ch.any { it in ".!?" }) previousWord = null
        // Replace a just-completed emoji shorthand with its emoji.
        val sh = Emoji.shorthandAt(text.toString())
        if (sh != null) {
            val (code, emoji) = sh
            // The local text drops the whole code, literal included, so it matches what the field
            // will hold.
            text.setLength(text.length - code.length)
            text.append(emoji)
            // Deletes the shorthand chars already in the field, less the just-typed literal that
            // was never sent. A 3-char code ending in the 1-char literal deletes 2 before
            // inserting the emoji.
            return Edit((code.length - ch.length).coerceAtLeast(0), committed + emoji)
        }
        return Edit(0, committed + ch)
    }

    /** A selected emoji. */
    fun emoji(e: String): Edit {
        flushMultiTap()
        val committed = if (pending.isNotEmpty()) commit().insert else ""
        text.append(e)
        return Edit(0, committed + e)
    }

    /** Adds the pending spelling to the user's bank and returns it. */
    fun learnPending(): String {
        val word = addableWord()
        // Blank means nothing is addable, and the bank and candidates are then left unchanged.
        if (!word.isBlank()) {
            user.add(word)
            // Predicts again so the newly added word can show among the candidates.
            refresh()
        }
        return word
    }

    /** Back to a clean slate. */
    fun reset() {
        clearPending()
        flushMultiTap()
        previousWord = null
        text.setLength(0)
    }

    private fun clearPending() {
        swiped = false
        pending = ""
        pendingLetters = ""
        selection = 0
        candidates = emptyList()
    }

    private fun refresh() {
        // A swipe takes priority; prefix prediction applies only when QWERTY letters exist.
        candidates = if (swiped)
            predictor.predictSwipe(pending, previousWord)
        else if (qwerty && pendingLetters.isNotEmpty())
            predictor.predictPrefix(pendingLetters, previousWord)
        else
            predictor.predict(pending, previousWord)
    }

    data class Edit(val deleteBefore: Int, val insert: String) {
        companion object {
            val NONE = Edit(0, "")
        }
    }

    companion object {
        const val MULTITAP_TIMEOUT_MS = 900L
    }

    /** The last word of the text, or null if there is none. */
    private fun lastWordOf(sb: StringBuilder): String? {
        val s = sb.toString()
        // Splits on spaces only, so trailing punctuation stays part of the word.
        val word = s.trim().split(' ').lastOrNull()
        return word?.takeIf { it.isNotBlank() }
    }
}
