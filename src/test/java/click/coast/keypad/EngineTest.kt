/*
 * Checks the engine's pure-Kotlin rules with plain JUnit and no Android: layout sizes, swipe
 * decoding, the digit trie, lexicon and bigram parsing, the keymap, the learned-word model,
 * candidate ranking and the typing session. Tests build small lexicons from TSV lines through the
 * `lexicon` helper and read candidates as words through `words`. A `Predictor` shares its
 * `UserModel` with the `Session` or test that holds it, so learning through one shows up in the
 * other's ranking. Across these tests, an `Edit(n, s)` behaves as "remove n characters before the
 * cursor, then insert s".
 */
package click.coast.keypad

import click.coast.keypad.engine.Bigrams
import click.coast.keypad.engine.CaseMode
import click.coast.keypad.engine.DigitTrie
import click.coast.keypad.engine.Entry
import click.coast.keypad.engine.InputMode
import click.coast.keypad.engine.Keymap
import click.coast.keypad.engine.Layout
import click.coast.keypad.engine.Layout.Hand
import click.coast.keypad.engine.Layout.Mode
import click.coast.keypad.engine.Layout.Posture
import click.coast.keypad.engine.Lexicon
import click.coast.keypad.engine.Predictor
import click.coast.keypad.engine.Session
import click.coast.keypad.engine.Session.Edit
import click.coast.keypad.engine.Swipe
import click.coast.keypad.engine.UserModel
import kotlin.math.ln
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the keyboard's jobs rest on. */
class EngineTest {
    /**
     * Each argument is one TSV line, "word, count, optional tag", as `Lexicon.fromTsv` reads it.
     */
    private fun lexicon(vararg lines: String) = Lexicon.fromTsv(lines.asSequence())
    /**
     * Drops scores so candidates compare as plain strings; [prev] is the word before, which
     * bigrams use as context.
     */
    private fun Predictor.words(digits: String, prev: String? = null) = predict(digits, prev).map { it.word }

    /**
     * The expected postures follow the smallest-width argument when one is given. 900×500 with a
     * smallest width of 600 counts as open, and 500×900 with 400 counts as folded, whatever the
     * orientation.
     */
    @Test fun postureFollowsSmallestWidthNotRotation() {
        assertEquals(Posture.OPEN_LANDSCAPE, Layout.postureOf(900, 500, 600))
        assertEquals(Posture.FOLDED_PORTRAIT, Layout.postureOf(500, 900, 400))
        assertEquals(Posture.OPEN_PORTRAIT, Layout.postureOf(500, 500))
        assertEquals(Posture.FOLDED_LANDSCAPE, Layout.postureOf(800, 400))
    }

    /**
     * On a 400 dp wide screen the keypad block is 366 dp. Right-handed it sits at 30, leaving 4 dp
     * at the right edge. Centred it sits at 17 = (400 − 366) / 2, and left-handed at 4. At 500 dp
     * tall the keys drop from 52 to 47 dp. A 1000 dp chrome still leaves 28 dp keys, and a 198 dp
     * QWERTY gets 16 dp keys and no side panel.
     */
    @Test fun solvePlacesTheBlockByHandAndShrinksKeysToFit() {
        val right = Layout.solve(400, 600, Mode.KEYPAD, Hand.RIGHT, rows = 5)
        assertEquals(listOf(118, 366, 30, 52), listOf(right.keyWidthDp, right.blockWidthDp, right.offsetLeftDp, right.keyHeightDp))
        assertEquals(17, Layout.solve(400, 600, Mode.KEYPAD, Hand.CENTER, rows = 5).offsetLeftDp)
        val left = Layout.solve(400, 500, Mode.KEYPAD, Hand.LEFT, rows = 5)
        assertEquals(listOf(4, 47, 22), listOf(left.offsetLeftDp, left.keyHeightDp, left.sidePanelWidthDp))
        assertFalse(left.showSidePanel)
        assertEquals(28, Layout.solve(400, 600, Mode.KEYPAD, Hand.LEFT, chromeDp = 1000).keyHeightDp)
        val narrow = Layout.solve(198, 800, Mode.QWERTY, Hand.RIGHT)
        assertEquals(listOf(16, 4, 0), listOf(narrow.keyWidthDp, narrow.offsetLeftDp, narrow.sidePanelWidthDp))
    }

    /**
     * The boxes are 100-unit squares from the origin, so (50, 150), (150, 150) and (250, 150) are
     * the centres of keys 4, 5 and 6. The expected strings keep a key only at a stroke's end, at a
     * stop of enough samples, or at a change of direction.
     */
    @Test fun swipeKeepsEndsPausesAndTurnsOnly() {
        val keys = Swipe.keypadBoxes(0f, 0f, 100f, 100f)
        fun decode(vararg xy: Int, tuning: Swipe.Tuning = Swipe.Tuning()) =
            Swipe.decode(xy.toList().chunked(2).map { (x, y) -> Swipe.Point(x.toFloat(), y.toFloat()) }, keys, tuning)
        assertEquals("46", decode(50, 150, 150, 150, 250, 150))
        // Three samples within 10 units of key 5's centre count as a pause under the default
        // tuning, so 5 is kept.
        assertEquals("456", decode(50, 150, 140, 150, 150, 150, 160, 150, 250, 150))
        val noPause = Swipe.Tuning(dwellSamples = 10)
        assertEquals("46", decode(50, 150, 120, 150, 150, 150, 180, 150, 250, 150, tuning = noPause))
        // The same path but starting above key 5 turns from down to right there, so 5 is kept even
        // though no pause counts.
        assertEquals("256", decode(150, 50, 150, 120, 150, 150, 180, 150, 250, 150, tuning = noPause))
        assertEquals("3", decode(50, 50, 150, 50, 250, 50))
        assertEquals("5", decode(140, 150, 150, 150, 160, 150, 250, 150, 160, 150, 150, 150, 140, 150))
        assertEquals("", decode(150, 150))
    }

    /**
     * Insert takes (digit code, entry index, rank). The expected lists put lower ranks first:
     * 43556 holds index 2 (rank 3) before index 0 (rank 5).
     */
    @Test fun digitTrieSortsByRankAndCompletesBestFirst() {
        val trie = DigitTrie()
        trie.insert("43556", 0, 5); trie.insert("4355", 1, 9); trie.insert("43556", 2, 3); trie.insert("46", 3, 2)
        trie.seal()
        assertEquals(listOf(2, 0), trie.exact("43556"))
        // Completions of 4355 leave out index 1, whose code is exactly 4355, so only longer codes
        // count.
        assertEquals(listOf(2, 0), trie.completions("4355", 10))
        // With a limit of 3, index 3 (rank 2), index 2 (rank 3) and index 0 (rank 5) fill the
        // list, and index 1 (rank 9) is cut.
        assertEquals(listOf(3, 2, 0), trie.completions("4", 3))
        assertEquals(emptyList<Int>(), trie.exact("41"))
        assertEquals(emptyList<Int>(), trie.completions("4", 0))
        // After `seal` the trie takes no more inserts, and a code containing 0 is refused even on
        // a fresh trie.
        assertThrows(IllegalArgumentException::class.java) { trie.insert("2", 4, 1) }
        assertThrows(IllegalArgumentException::class.java) { DigitTrie().insert("20", 0, 1) }
    }

    /**
     * Comment lines, blank lines, words with digits, non-numeric counts and lines without a count
     * are all dropped. An unknown tag such as "weird" falls back to GENERAL, and an apostrophe
     * stays in the word while taking no digit.
     */
    @Test fun lexiconAndBigramsSkipBadLines() {
        val lex = lexicon("# c", "", "hello\t5", "naïve\t7\teng", "abc1\t3", "word\tx", "solo", "don't\t9\tvulgar", "cat\t4\tweird")
        assertEquals(listOf("hello", "naïve", "don't", "cat"), lex.entries.map { it.word })
        assertEquals(listOf(Entry.Tag.GENERAL, Entry.Tag.ENGINEERING, Entry.Tag.VULGAR, Entry.Tag.GENERAL), lex.entries.map { it.tag })
        assertEquals(listOf(1), lex.trie.exact("62483"))
        assertEquals(listOf(2), lex.trie.exact("3668"))
        // Both "Of The" lines share a lowercase pair and the later weight, 3, is the one kept. A
        // line whose weight is not a number is dropped, and a null previous word always weighs 0.
        val big = Bigrams.fromTsv(sequenceOf("Of\tThe\t2.5", "of\tthe\t3", "bad\tline", "x\ty\tz", "# a\tb\t1", ""))
        assertEquals(3f, big.weight("OF", "the"))
        assertEquals(0f, big.weight(null, "the"))
        assertEquals(0f, big.weight("x", "y"))
    }

    @Test fun keymapFoldsAccentsAndSkipsFreeChars() {
        // "Naïve" folds ï to i and maps n-a-i-v-e to 6-2-4-8-3 on the phone keypad. In "don't" the
        // apostrophe takes no digit.
        assertEquals("62483", Keymap.digitsFor("Naïve"))
        assertEquals("3668", Keymap.digitsFor("don't"))
        // A digit inside a word, or a word made only of free characters, has no code at all.
        assertEquals(null, Keymap.digitsFor("r2d2"))
        assertEquals(null, Keymap.digitsFor("'-."))
        assertEquals('3', Keymap.digitFor('É'))
        assertEquals(listOf("abc", "", "pqrs"), Keymap.lettersFor("207"))
    }

    /**
     * "Home" and "home" add up to two learnings of the word, and ("Home", "go") adds one go→home
     * pairing. The expected bonus pairs ln 3 with the count of two and ln 2 with the count of one,
     * so a count n enters as ln(n + 1).
     */
    @Test fun userModelBonusIsLogScaledAndPausable() {
        val user = UserModel()
        user.learn("Home", "go")
        user.learn("home")
        assertEquals(1.6f * ln(3f) + 2.2f * ln(2f), user.bonus("home", "GO"), 1e-4f)
        // While paused, both `learn` and `add` leave no trace, and `forget` clears both the word's
        // count and its pairing.
        user.paused = true
        user.learn("zork"); user.add("zork")
        assertEquals(0f, user.bonus("zork", null))
        user.forget("home")
        assertEquals(0f, user.bonus("home", "go"))
    }

    /**
     * The lexicon mixes a shared T9 code (4663 for good and home), an engineering word (git), a
     * vulgar word and a capitalised word. A bigram go→home is given so context can change the
     * order.
     */
    @Test fun predictorRanksByContextUserCodeModeAndFilters() {
        val lex = lexicon("good\t10", "home\t20", "hit\t10", "git\t100\teng", "fuck\t50\tvulgar", "Love\t1", "gold\t40", "god\t30")
        val user = UserModel()
        val p = Predictor(lex, Bigrams.fromTsv(sequenceOf("go\thome\t1")), user)
        // Without context, good leads 4663 even though home's count is larger; the bigram is what
        // lifts home after "go".
        assertEquals("good", p.words("4663")[0])
        assertEquals("home", p.words("4663", "go")[0])
        assertEquals(listOf("home", "🏠"), p.predictPrefix("ho").map { it.word })
        assertEquals("hit", p.words("448")[0])
        p.codeMode = true
        assertEquals("git", p.words("448")[0])
        // "Love" keeps its capital, and ❤️ follows because emoji are looked up by the lowercased
        // word.
        assertEquals(listOf("Love", "❤️"), p.words("5683"))
        p.emojiSuggestions = false
        assertEquals(listOf("Love"), p.words("5683"))
        // The vulgar word is held back on the prefix 382 but offered for its exact code 3825. Once
        // learned, it is also offered as a completion.
        assertFalse("fuck" in p.words("382"))
        assertTrue("fuck" in p.words("3825"))
        user.learn("home"); user.learn("fuck")
        assertEquals("home", p.words("4663")[0])
        assertTrue("fuck" in p.words("382"))
        p.offensiveWords = false
        assertFalse("fuck" in p.words("3825") || "fuck" in p.predictSwipe("3825").map { it.word })
        // For the swipe path 4653, the expected candidates include home and good (code 4663) and
        // god (463) as well as gold, whose code is exactly 4653. A single-key path gives nothing.
        assertEquals(listOf("home", "good", "gold", "god"), p.predictSwipe("4653").map { it.word })
        assertEquals(emptyList<String>(), p.predictSwipe("4").map { it.word })
    }

    /**
     * `now` is the session's clock. Presses on the same key within 1000 ms cycle its letters, each
     * time replacing the last one.
     */
    @Test fun sessionMultiTapsByTheClockCommitsAndDeletes() {
        var now = 0L
        val user = UserModel()
        val s = Session(Predictor(lexicon("good\t10", "home\t20")), user) { now }
        s.mode = InputMode.ABC
        // The first letter of the text is capitalised as the start of a sentence.
        assertEquals(Edit(0, "A"), s.press('2'))
        now = 100; assertEquals(Edit(1, "B"), s.press('2'))
        now = 200; s.press('2')
        // The fourth press wraps the cycle back to A rather than reaching a digit.
        now = 300; assertEquals(Edit(1, "A"), s.press('2'))
        // 1000 ms after the last press, the same key starts a new letter, lowercase now that the
        // sentence has begun.
        now = 1300; assertEquals(Edit(0, "a"), s.press('2'))
        assertEquals(Edit(0, "d"), s.press('3'))
        s.mode = InputMode.T9
        "4663".forEach { s.press(it) }
        // Commit writes the top candidate and teaches it to the shared `UserModel`.
        assertEquals(Edit(0, "good"), s.commit())
        assertTrue(user.bonus("good", null) > 0f)
        "46".forEach { s.press(it) }
        // A backspace first trims the pending digits. Once they are gone, it deletes committed
        // text: "Aadgood" loses its final d. On empty text it returns false.
        assertTrue(s.backspace() && s.pending == "4")
        assertTrue(s.backspace() && s.backspace())
        assertEquals("Aadgoo", s.snapshotText())
        s.reset()
        assertFalse(s.backspace())
    }

    /**
     * The session starts in sentence case. UPPER applies to the word being composed and to the
     * space that commits it. After a comma the next word stays lowercase, and after "!" it is
     * capitalised again.
     */
    @Test fun sessionCasesSentencesAndCycles() {
        val s = Session(Predictor(lexicon("good\t10")))
        "4663".forEach { s.press(it) }
        assertEquals("Good", s.preview())
        assertEquals(CaseMode.UPPER, s.cycleCase())
        assertEquals(Edit(0, "GOOD "), s.space())
        assertEquals(CaseMode.LOWER, s.cycleCase())
        assertEquals(CaseMode.SENTENCE, s.cycleCase())
        s.literal(",")
        "4663".forEach { s.press(it) }
        assertEquals("good", s.preview())
        s.literal("!")
        "4663".forEach { s.press(it) }
        assertEquals("Good", s.preview())
        assertEquals(InputMode.ABC, s.cycleMode())
    }

    /**
     * A swipe replaces letters still pending, here the z. With no match for 22, the preview shows
     * the digits themselves. A letter pressed after a swipe starts a new word, so only h's digit 4
     * is pending.
     */
    @Test fun qwertySwipeReplacesPendingLettersAndALetterAfterItStartsAWord() {
        val s = Session(Predictor(lexicon("good\t10"))).apply { qwerty = true; caseMode = CaseMode.LOWER }
        s.pressLetter('z')
        s.swipe("22")
        assertEquals("22", s.preview())
        s.swipe("4663")
        s.pressLetter('h')
        assertEquals("4" to "h", s.pending to s.preview())
    }

    /**
     * As soon as the text ends in a shorthand, its code is replaced: Edit(1, …) removes the ":"
     * typed before.
     */
    @Test fun shorthandsBecomeEmojiAsTheyAreTyped() {
        val s = Session(Predictor(lexicon("ok\t1")))
        assertEquals(Edit(0, ":"), s.literal(":"))
        assertEquals(Edit(1, "🙂"), s.literal(")"))
        assertEquals("🙂", s.snapshotText())
        s.literal("<")
        s.mode = InputMode.NUM
        // In NUM mode, '3' after "<" completes "<3" and becomes ❤️. A ")" typed after an emoji
        // stays plain because no code matches.
        assertEquals(Edit(1, "❤️"), s.press('3'))
        assertEquals(Edit(0, ")"), s.literal(")"))
        assertEquals("🙂❤️)", s.snapshotText())
    }
}
