/*
 * Bundles message and database settings, each defaulting to a freshly constructed instance.
 */
package com.belnofen.pokecrates.config

data class GlobalConfig(
    val messages: Messages = Messages(),
    val database: DatabaseConfig = DatabaseConfig()
)
