package click.coast.keypad.engine

/**
 * Emoji data: the panel's categories, the emoji offered beside a word, and the typed
 * shorthands that turn into emoji. Everything here is data, one place to edit.
 */
object Emoji {

    /** Panel tabs, (name, emoji); the panel cuts names to five characters. */
    val CATEGORIES: List<Pair<String, List<String>>> = listOf(
        "Faces" to listOf("😀", "😂", "🙂", "😊", "😍", "😘", "😎", "🤔", "😮", "😢", "😭", "😠", "😴", "😉", "😛", "😔"),
        "Hands" to listOf("👍", "👎", "👌", "👋", "🙏", "👏", "💪", "✌️", "🤞", "👉", "👈", "✋"),
        "Love" to listOf("❤️", "💔", "💕", "💖", "💙", "💚", "💛", "💜", "🖤", "💯"),
        "Wild" to listOf("🐱", "🐶", "🐭", "🐰", "🦊", "🐻", "🐼", "🐦", "🐟", "🌸", "🌳", "☀️", "🌧️", "⭐"),
        "Food" to listOf("☕", "🍕", "🍔", "🍟", "🍰", "🎂", "🍎", "🍌", "🍺", "🍷", "🍪", "🍫"),
        "Stuff" to listOf("🎉", "🎁", "🔥", "💡", "📱", "💰", "🏠", "🚗", "✈️", "⏰", "📖", "🎵", "⚽", "🎄"),
    )

    /** Emoji offered beside a word, keyed by the lowercase word. */
    private val BY_WORD: Map<String, List<String>> = mapOf(
        "love" to listOf("❤️", "😍"), "heart" to listOf("❤️"), "kiss" to listOf("😘"),
        "happy" to listOf("😊", "😀"), "smile" to listOf("🙂"), "sad" to listOf("😢"),
        "cry" to listOf("😭"), "sorry" to listOf("😔"), "angry" to listOf("😠"),
        "laugh" to listOf("😂"), "lol" to listOf("😂"), "funny" to listOf("😂"),
        "cool" to listOf("😎"), "wow" to listOf("😮"), "think" to listOf("🤔"),
        "tired" to listOf("😴"), "sleep" to listOf("😴"),
        "yes" to listOf("👍"), "good" to listOf("👍"), "great" to listOf("👍"), "no" to listOf("👎"),
        "ok" to listOf("👌"), "okay" to listOf("👌"), "hi" to listOf("👋"), "hello" to listOf("👋"),
        "bye" to listOf("👋"), "thanks" to listOf("🙏"), "please" to listOf("🙏"), "strong" to listOf("💪"),
        "cat" to listOf("🐱"), "dog" to listOf("🐶"), "flower" to listOf("🌸"), "tree" to listOf("🌳"),
        "sun" to listOf("☀️"), "rain" to listOf("🌧️"), "star" to listOf("⭐"),
        "coffee" to listOf("☕"), "pizza" to listOf("🍕"), "burger" to listOf("🍔"), "cake" to listOf("🍰"),
        "beer" to listOf("🍺"), "wine" to listOf("🍷"), "apple" to listOf("🍎"),
        "birthday" to listOf("🎂", "🎉"), "party" to listOf("🎉"), "gift" to listOf("🎁"),
        "fire" to listOf("🔥"), "hot" to listOf("🔥"), "idea" to listOf("💡"), "phone" to listOf("📱"),
        "money" to listOf("💰"), "home" to listOf("🏠"), "car" to listOf("🚗"), "time" to listOf("⏰"),
        "book" to listOf("📖"), "music" to listOf("🎵"), "christmas" to listOf("🎄"),
    )

    /** Typed codes and their emoji. No code ends with another, so one code matches at most. */
    private val SHORTHANDS: Map<String, String> = mapOf(
        ":)" to "🙂", ":-)" to "🙂", ":(" to "🙁", ":-(" to "🙁", ";)" to "😉", ";-)" to "😉",
        ":D" to "😀", ":-D" to "😀", ":P" to "😛", ":-P" to "😛", ":p" to "😛", ":O" to "😮",
        ":o" to "😮", ":'(" to "😢", ":*" to "😘", "<3" to "❤️", "</3" to "💔",
    )

    /** The emoji that go with [word], case-insensitive; empty when there are none. */
    fun forWord(word: String): List<String> = BY_WORD[word.lowercase()] ?: emptyList()

    /** (code, emoji) when [text] ends with a whole shorthand code, else null. */
    fun shorthandAt(text: String): Pair<String, String>? =
        SHORTHANDS.entries.firstOrNull { text.endsWith(it.key) }?.toPair()
}
