package com.belnofen.pokecrates

import host.ConsoleHost
import java.nio.file.Path
import java.sql.DriverManager
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText

/**
 * Starts the console host's game in [dir] as player Steve, with config.json and the crate files
 * written first.
 */
fun startGame(dir: Path, crates: Map<String, String> = emptyMap(), config: String? = null): ConsoleHost {
    val folder = dir.resolve("config/pokecrates/crates").createDirectories()
    crates.forEach { (id, json) -> folder.resolve("$id.json").writeText(json) }
    config?.let { dir.resolve("config/pokecrates/config.json").writeText(it) }
    return ConsoleHost.start(dir, "Steve")
}

/** A crate file; every prize runs "give %player% <item> 1" and shows that item. */
fun crate(id: String, prizes: List<String>, settings: String = "") =
    """{"crateID": "$id", $settings "prizes": [${prizes.joinToString(",")}]}"""

fun prize(item: String, weight: Double = 1.0, pity: Boolean = false, amount: Int = 1, material: String = item) =
    """{"weight": $weight, "pity": $pity, "command": "give %player% $item 1",
        "displayItem": {"material": "$material", "displayname": "$item", "amount": $amount}}"""

/** Polls until the condition holds: spins, frames and key writes run on other threads. */
fun eventually(seconds: Int = 15, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "not reached within $seconds s" }
        Thread.sleep(20)
    }
}

/** Runs SQL on its own connection, past the mod's pool, and gives the first column of a result. */
fun sql(url: String, user: String?, password: String?, statement: String, vararg values: Any): Int =
    DriverManager.getConnection(url, user, password).use { conn ->
        conn.prepareStatement(statement).use { stmt ->
            values.forEachIndexed { i, value -> stmt.setObject(i + 1, value) }
            if (stmt.execute()) stmt.resultSet.use { if (it.next()) it.getInt(1) else 0 } else 0
        }
    }
