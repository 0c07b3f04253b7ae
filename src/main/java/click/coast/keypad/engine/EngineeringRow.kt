package click.coast.keypad.engine

/**
 * The engineering extension of the symbol layer plus the pair-insertion data.
 * Everything here is data, one place to edit. The pair strip is a fixed short set.
 */
object EngineeringRow {

    /** How a dock key puts itself on the wire: TEXT keys type their literal text; KEY keys
     *  send the key event they name. */
    enum class Kind { TEXT, KEY }

    /**
     * A KEY entry with keyCode MODIFIER sends no key of its own; only its modifiers list says
     * which modifier it is.
     */
    data class Key(
        val label: String,
        val kind: Kind,
        /** Literal text when [kind] is TEXT; empty otherwise. */
        val text: String = "",
        /** KEYCODE_* name when [kind] is KEY; empty when TEXT. */
        val keyCode: String = "",
        /** Modifier names (CTRL) when [kind] is KEY; empty when TEXT. */
        val modifiers: List<String> = emptyList(),
        /** Long-press alternates. */
        val alternates: List<String> = emptyList(),
    )

    /**
     * Gives KEY entries empty text and no alternates, so a key event never carries typed text.
     */
    private fun key(label: String, code: String, vararg mods: String) =
        Key(label = label, kind = Kind.KEY, keyCode = code, modifiers = mods.toList())

    /**
     * The label doubles as the typed text, so changing a symbol's label changes what it types.
     */
    private fun text(label: String, vararg alts: String) =
        Key(label = label, kind = Kind.TEXT, text = label, alternates = alts.toList())

    /** Control and navigation keys: key events, sent by keycode. */
    val CONTROL: List<Key> = listOf(
        key("Esc", "KEYCODE_ESCAPE"),
        key("Tab", "KEYCODE_TAB"),
        Key("Ctrl", Kind.KEY, keyCode = "MODIFIER", modifiers = listOf("CTRL")),
        Key("Alt", Kind.KEY, keyCode = "MODIFIER", modifiers = listOf("ALT")),
        key("Home", "KEYCODE_MOVE_HOME"),
        key("End", "KEYCODE_MOVE_END"),
        key("PgUp", "KEYCODE_PAGE_UP"),
        key("PgDn", "KEYCODE_PAGE_DOWN"),
    )

    /** Arrow keys. */
    val ARROWS: List<Key> = listOf(
        key("Left", "KEYCODE_DPAD_LEFT"),
        key("Up", "KEYCODE_DPAD_UP"),
        key("Down", "KEYCODE_DPAD_DOWN"),
        key("Right", "KEYCODE_DPAD_RIGHT"),
    )

    /** Symbols, one tap each, with their long-press alternates. */
    val SYMBOLS: List<Key> = listOf(
        text("/", "\\", "//"),
        text("-", "--", "_"),
        text("|", "||", "&"),
        text("~", "^", "`"),
        text("$", "#", "@"),
        text(".", "..", "*"),
        text(":", ";", ","),
        text("=", "+", "%"),
    )

    /** Fixed pair strip: opening and closing halves. */
    val PAIRS: List<Pair<String, String>> = listOf(
        "(" to ")",
        "[" to "]",
        "{" to "}",
        "<" to ">",
        "\"" to "\"",
        "'" to "'",
        "`" to "`",
    )

    /** Ctrl editing verbs: select all, cut, copy, paste, undo. */
    val CTRL_VERBS: List<Key> = listOf(
        key("^A", "KEYCODE_A", "CTRL"),
        key("^X", "KEYCODE_X", "CTRL"),
        key("^C", "KEYCODE_C", "CTRL"),
        key("^V", "KEYCODE_V", "CTRL"),
        key("^Z", "KEYCODE_Z", "CTRL"),
    )

    /** The rest of the ctrl lane: the shell moves. */
    val CTRL_SHELL: List<Key> = listOf(
        key("^D", "KEYCODE_D", "CTRL"),
        key("^L", "KEYCODE_L", "CTRL"),
        key("^E", "KEYCODE_E", "CTRL"),
        key("^K", "KEYCODE_K", "CTRL"),
        key("^R", "KEYCODE_R", "CTRL"),
        key("^W", "KEYCODE_W", "CTRL"),
    )

    /** Every key the dock can show, in one list. */
    val ALL: List<Key> = CONTROL + ARROWS + SYMBOLS + CTRL_VERBS + CTRL_SHELL
}
