package com.belnofen.pokecrates.config

/**
 * Every field has a default, so a partial prize entry still builds.
 */
data class Prize(
    val type: String = "command",
    val weight: Double = 1.0,
    val command: String = "", // Single command, used when commands is null
    val commands: List<String>? = null, // List of commands
    val displayItem: DisplayItem = DisplayItem(),
    val pity: Boolean = false,
    val rewardSound: String = "",
    val messageGlobal: Boolean = false,
    val messagePlayer: Boolean = true,
    val messageCustom: Boolean = false,
    val broadcastGlobal: String = "",
    val broadcastPlayer: String = ""
) {
    // Commands to run: the list if set, otherwise the single command if not empty
    fun getAllCommands(): List<String> {
        // A non-null but empty commands list still wins, so command is ignored and nothing runs.
        return commands ?: if (command.isNotEmpty()) listOf(command) else emptyList()
    }
}
