package click.coast.keypad

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyboardTest {
    @Test fun t9TypingComposesAndSpaceCommits() {
        val kb = Keyboard()
        kb.type("43556")
        println("strip=" + kb.strip() + " text=" + kb.text)
        kb.type("0")
        kb.type("96753")
        println("strip=" + kb.strip() + " text=" + kb.text)
        assertEquals("Hello world", kb.text)
    }
}
