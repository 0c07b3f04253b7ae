package click.coast.keypad.engine

/**
 * Output casing for words.
 */
enum class CaseMode { LOWER, SENTENCE, UPPER }
