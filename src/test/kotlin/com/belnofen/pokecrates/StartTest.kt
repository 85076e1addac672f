/*
 * Starts a fresh game in a temporary directory for each test and checks startup, the /pokecrates
 * subcommands, the player key cache, key removal and weighted prize choice. Tests read results
 * through PokeCrates.database and crateManager, through the host player's chat, or through plain
 * SQL on the SQLite file. stop() ends the server after every test, so each startGame gets new
 * managers.
 */
package com.belnofen.pokecrates

import com.belnofen.pokecrates.config.Prize
import com.belnofen.pokecrates.network.CrateNetworking
import host.ConsoleHost
import java.nio.file.Path
import java.util.UUID
import kotlin.io.path.deleteExisting
import kotlin.io.path.exists
import kotlin.io.path.writeText
import net.minecraft.class_1269
import net.minecraft.class_2168
import net.minecraft.class_2338
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class StartTest {
    @TempDir
    lateinit var dir: Path
    private lateinit var host: ConsoleHost
    /**
     * A getter, so it always reads the database of the server started last.
     */
    private val db get() = PokeCrates.database!!
    private val steve get() = host.player.method_5667()
    private val lastChat get() = host.player.chat.last()

    @AfterEach
    fun stop() = host.stop()

    @Test
    fun `start writes the config and the sample crate, loads it and opens the database`() {
        host = startGame(dir)
        assertTrue(dir.resolve("config/pokecrates/config.json").exists())
        assertTrue(dir.resolve("config/pokecrates/crates/sample.json").exists())
        // The SQLite file exists after the first start, so the default config uses it.
        assertTrue(dir.resolve("config/pokecrates/pokecrates.db").exists())
        assertEquals(setOf("sample"), PokeCrates.crateManager!!.getCrateIds())
        assertEquals(0, db.getKeys(steve, "sample"))
    }

    @Test
    fun `reload reads new crate files and drops removed ones`() {
        host = startGame(dir)
        val crates = dir.resolve("config/pokecrates/crates")
        crates.resolve("sample.json").deleteExisting()
        crates.resolve("gold.json").writeText(crate("gold", listOf(prize("minecraft:gold_ingot"))))
        host.command("/pokecrates reload")
        // The reload also drops sample, whose file is gone, rather than only adding gold.
        assertEquals(setOf("gold"), PokeCrates.crateManager!!.getCrateIds())
        assertTrue(lastChat.endsWith("Reloaded 1 crates."))
    }

    @Test
    fun `give adds keys, and an unknown crate or player is an error`() {
        host = startGame(dir)
        host.command("/pokecrates give Steve sample 2")
        assertEquals(2, db.getKeys(steve, "sample"))
        host.command("/pokecrates give Steve nothing 1")
        assertTrue(lastChat.endsWith("Unknown crate: nothing. Known crates: sample"))
        host.command("/pokecrates give Nobody sample 1")
        // The player argument fails before the crate is checked, so the server's own error shows,
        // without the tag.
        assertEquals("§cNo player was found", lastChat)
        // Neither failed give changed Steve's count.
        assertEquals(2, db.getKeys(steve, "sample"))
    }

    @Test
    fun `keys shows the caller's own keys`() {
        host = startGame(dir)
        host.command("/pokecrates keys")
        assertTrue(lastChat.endsWith("You have no crate keys."))
        host.command("/pokecrates give Steve sample 3")
        host.command("/pokecrates keys")
        assertTrue(lastChat.endsWith("Your keys: sample: 3"))
    }

    @Test
    fun `set links a block to a crate, list shows it and remove unlinks it`() {
        host = startGame(dir)
        val pos = class_2338(1, 64, -2)
        host.command("/pokecrates set sample 1 64 -2")
        assertEquals("sample", db.getCrateAt("minecraft:overworld", pos))
        host.command("/pokecrates list")
        // list sends one line per link, so the only link is the last line.
        assertTrue(lastChat.endsWith("sample at 1 64 -2 in minecraft:overworld"))
        host.command("/pokecrates remove 1 64 -2")
        assertNull(db.getCrateAt("minecraft:overworld", pos))
        host.command("/pokecrates remove 1 64 -2")
        assertTrue(lastChat.endsWith("No crate is linked at 1 64 -2 in minecraft:overworld."))
        host.command("/pokecrates set nothing 1 64 -2")
        assertTrue(lastChat.contains("Unknown crate: nothing"))
    }

    @Test
    fun `using a linked block starts a crate session, an unlinked block does nothing`() {
        host = startGame(dir)
        host.command("/pokecrates set sample 0 64 0")
        // The block above the link is not linked, so using it returns a different result.
        assertEquals(class_1269.field_5811, host.use(0, 65, 0))
        assertEquals(class_1269.field_5812, host.use(0, 64, 0))
        // Sessions are held per player uuid while the screen is open; close() ends this one before
        // the server stops.
        assertEquals("sample", CrateNetworking.activeSessions[steve]?.crateId)
        host.close()
    }

    @Test
    fun `keys are cached on join and written back on leave and on server stop`() {
        host = startGame(dir)
        // Reads the SQLite file directly, bypassing the mod's cache.
        fun query(statement: String, vararg values: Any) =
            sql("jdbc:sqlite:" + dir.resolve("config/pokecrates/pokecrates.db"), null, null, statement, *values)
        val alex = host.join("Alex").method_5667()
        host.command("/pokecrates give Alex sample 4")
        host.command("/pokecrates give Steve sample 1")
        // Gives are written in the background, so this polls until both rows add up to 4 + 1.
        eventually { query("SELECT SUM(amount) FROM virtual_keys") == 5 }
        // Changed behind the mod's back: the online players' counts still come from their cache.
        query("UPDATE virtual_keys SET amount = ?", 9)
        // Alex is online, so the count comes from the cache: still 4, not the 9 just written.
        assertEquals(4, db.getKeys(alex, "sample"))
        host.leave("Alex")
        // Leaving writes the cached 4 over the 9.
        eventually { query("SELECT amount FROM virtual_keys WHERE uuid = ?", alex.toString()) == 4 }
        host.stop()
        // Stopping the server writes Steve's cached 1 over the 9.
        assertEquals(1, query("SELECT amount FROM virtual_keys WHERE uuid = ?", steve.toString()))
        host = startGame(dir)
        assertEquals(1, db.getKeys(steve, "sample"))
    }

    @Test
    fun `keys given while the join's load runs are kept, and quick changes are all written in order`() {
        host = startGame(dir)
        val alex = UUID.randomUUID()
        // The load runs in the background, so the three adds below may land before it finishes,
        // and they must not be lost.
        db.loadPlayerCache(alex)
        repeat(3) { db.addKeys(alex, "sample", 1) }
        // join waits for the write, so the next read comes from the database, not the cache.
        db.saveAndEvictPlayerCache(alex).join()
        assertEquals(3, db.getKeys(alex, "sample"))
        // Stopped at once, with most of these writes still queued.
        (4..20).forEach { db.setKeys(alex, "sample", it) }
        host.stop()
        host = startGame(dir)
        // Reading 20 shows that the queued writes all ran, in order, before the server finished
        // stopping.
        assertEquals(20, db.getKeys(alex, "sample"))
    }

    @Test
    fun `removeKeys refuses more keys than are owned`() {
        host = startGame(dir)
        db.addKeys(steve, "sample", 2)
        // A refused removal leaves the count as it was.
        assertFalse(db.removeKeys(steve, "sample", 3))
        assertEquals(2, db.getKeys(steve, "sample"))
        assertTrue(db.removeKeys(steve, "sample", 2))
        assertEquals(0, db.getKeys(steve, "sample"))
    }

    @Test
    fun `selectPrizeFrom follows the weights, and picks nothing when they total zero`() {
        host = startGame(dir)
        val never = Prize(weight = 0.0, command = "never")
        val always = Prize(weight = 2.0, command = "always")
        // Weight 0 is never picked across 200 draws.
        repeat(200) { assertSame(always, PokeCrates.crateManager!!.selectPrizeFrom(listOf(never, always))) }
        // When every weight is 0, there is nothing to pick, and the result is null.
        assertNull(PokeCrates.crateManager!!.selectPrizeFrom(listOf(never, never.copy())))
    }

    @Test
    fun `admin subcommands are refused below permission level 2, keys is not`() {
        host = startGame(dir)
        // A command source for the same player at permission level 0.
        val notOperator = class_2168(host.server, host.player, 0)
        host.onLoop { host.server.method_3734().method_44252(notOperator, "/pokecrates give Steve sample 5") }
        // Below level 2, the guarded subcommand does not parse, so no key was given.
        assertTrue(lastChat.startsWith("§cUnknown or incomplete command"))
        assertEquals(0, db.getKeys(steve, "sample"))
        host.onLoop { host.server.method_3734().method_44252(notOperator, "/pokecrates keys") }
        assertTrue(lastChat.endsWith("You have no crate keys."))
    }
}
