package com.belnofen.pokecrates.network

/**
 * One reel or preview slot as it crosses to the client in JSON. odds is set only for preview slots,
 * for example "2.5%". The defaults make DisplayItemData() a blank slot.
 */
data class DisplayItemData(
    val material: String = "minecraft:air",
    val displayName: String = "",
    val amount: Int = 1,
    val lore: List<String> = emptyList(),
    val odds: String? = null
)
