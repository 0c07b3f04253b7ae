package click.coast.keypad.engine

/** Input modes. */
enum class InputMode { T9, ABC, NUM }
