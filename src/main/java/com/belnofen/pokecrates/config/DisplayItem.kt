package com.belnofen.pokecrates.config

/**
 * How a prize shows on the reel and in the preview. Every field has a default, so a prize without
 * a displayItem shows as a plain paper item.
 */
data class DisplayItem(
    val material: String = "minecraft:paper",
    val displayname: String = "",
    val amount: Int = 1,
    val lore: List<String> = emptyList()
)
