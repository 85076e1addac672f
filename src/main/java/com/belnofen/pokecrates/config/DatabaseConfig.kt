/*
 * Holds database connection settings as a data class, defaulting to enabled, type "sqlite", port
 * 3306 and a pool size of 10.
 */
package com.belnofen.pokecrates.config

data class DatabaseConfig(
    val enabled: Boolean = true,
    val type: String = "sqlite",
    val host: String = "127.0.0.1",
    val port: Int = 3306,
    val database: String = "pokecrates",
    val username: String = "root",
    val password: String = "",
    val poolSize: Int = 10,
)
