package com.belnofen.pokecrates.database

import net.minecraft.class_2338

/**
 * One crate_locations row: the crate linked to a block, the world given by its id such as
 * "minecraft:overworld".
 */
data class CrateLocation(
    val world: String,
    val pos: class_2338,
    val crateId: String
)
