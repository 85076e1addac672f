/*
 * Runs the game against MariaDB through the mysql config type and checks that keys, pity counts
 * and crate links survive a server restart. It clears the three tables, drives a first server
 * through commands and DatabaseManager calls, then starts a second server on the same config and
 * reads everything back. query checks some values directly with SQL, bypassing the mod.
 */
package com.belnofen.pokecrates

import java.nio.file.Path
import net.minecraft.class_2338
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Needs the MariaDB server, database and user that .ci/mariadb sets up on this machine. */
class MysqlTest {
    @TempDir
    lateinit var dir: Path

    private val config = """{"database": {"type": "mysql", "host": "127.0.0.1", "port": 3306,
        "database": "pokecrates_test", "username": "pokecrates", "password": "pokecrates"}}"""

    private fun query(statement: String, vararg values: Any) =
        sql("jdbc:mysql://127.0.0.1:3306/pokecrates_test", "pokecrates", "pokecrates", statement, *values)

    @Test
    fun `keys, pity counts and crate links are stored in MariaDB`() {
        // The database outlives each run, so dropping the tables makes every run start empty.
        query("DROP TABLE IF EXISTS virtual_keys, crate_locations, pity_tracker")
        var host = startGame(dir, config = config)
        val steve = host.player.method_5667()
        val db = PokeCrates.database!!
        host.command("/pokecrates give Steve sample 3")
        // 3 given minus 1 leaves 2, the amount the SQL check below waits for.
        assertTrue(db.removeKeys(steve, "sample", 1))
        assertEquals(1, db.incrementPityCount(steve, "sample"))
        assertEquals(2, db.incrementPityCount(steve, "sample"))
        host.command("/pokecrates set sample 5 70 5")
        host.command("/pokecrates set sample 6 70 6")
        host.leave("Steve")
        // The write after leaving runs in the background, so this polls until the row shows the
        // amount.
        eventually { query("SELECT amount FROM virtual_keys WHERE uuid = ?", steve.toString()) == 2 }
        host.stop()

        host = startGame(dir, config = config)
        val reopened = PokeCrates.database!!
        assertEquals(2, reopened.getKeys(steve, "sample"))
        assertEquals(2, reopened.getPityCount(steve, "sample"))
        reopened.resetPityCount(steve, "sample")
        // Only one pity row exists, Steve's for sample, and it reads 0 after the reset.
        assertEquals(0, query("SELECT spin_count FROM pity_tracker"))
        assertEquals("sample", reopened.getCrateAt("minecraft:overworld", class_2338(5, 70, 5)))
        assertTrue(reopened.removeCrateLocation("minecraft:overworld", class_2338(6, 70, 6)))
        assertNull(reopened.getCrateAt("minecraft:overworld", class_2338(6, 70, 6)))
        // One of the two links was removed, so one remains.
        assertEquals(1, reopened.getAllCrateLocations().size)
        host.stop()
    }
}
