package click.coast.keypad.engine

/** One dictionary entry: the surface word, its frequency rank and its tag. */
data class Entry(val word: String, val rank: Int, val tag: Tag = Tag.GENERAL) {
    /**
     * Every entry gets GENERAL unless a tag is given; the other tags mark narrower vocabularies.
     */
    enum class Tag {
        GENERAL,
        ENGINEERING,
        SLANG,
        VULGAR,
        USER,
    }
}
