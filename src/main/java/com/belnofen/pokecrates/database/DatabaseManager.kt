package com.belnofen.pokecrates.database

import com.belnofen.pokecrates.PokeCrates
import com.belnofen.pokecrates.config.DatabaseConfig
import com.zaxxer.hikari.HikariConfig
import com.zaxxer.hikari.HikariDataSource
import net.minecraft.class_2338
import net.minecraft.server.MinecraftServer
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * HikariCP connection-pooled data layer.
 *
 * Supports SQLite  (default — zero config, local file)
 *           MySQL  (remote / shared — set type to "mysql" in config)
 */
class DatabaseManager(
    server: MinecraftServer,
    private val config: DatabaseConfig
) {
    /**
     * A daemon thread, so pending work never keeps the JVM alive. One thread runs the work in the
     * order it was queued: an add then a remove for one player are written in that order, and a
     * login load reads after the flush of the player's last logout.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(1) { r ->
        Thread(r, "PokeCrates-DB").apply { isDaemon = true }
    }

    /**
     * In-memory cache for virtual keys of loaded players.
     * Reads for cached players hit this map; every change is also written to
     * the database asynchronously, and the cache is flushed when a player
     * disconnects or on server shutdown.
     *
     * Structure: UUID -> (crate_id -> amount)
     */
    private val keyCache = ConcurrentHashMap<UUID, ConcurrentHashMap<String, Int>>()

    private val dataSource: HikariDataSource = createPool(server)

    /**
     * Kotlin runs initializers in declaration order, so this block must stay below dataSource.
     * Otherwise createTables would read an uninitialized pool.
     */
    init {
        createTables()
        PokeCrates.LOGGER.info("PokéCrates database ready (${config.type})")
    }

    // -------------------------------------------------------------------------
    // Pool setup

    private fun createPool(server: MinecraftServer): HikariDataSource {
        val hikari = HikariConfig()
        // The type is matched case-insensitively. Any value other than "mysql" selects SQLite.
        when (config.type.lowercase()) {
            "mysql" -> {
                // TLS is required, as the password and every key count cross the network to a
                // remote server. The certificate is not checked, so a self-signed one such as
                // MySQL 8 makes for itself is taken.
                hikari.jdbcUrl = "jdbc:mysql://${config.host}:${config.port}/${config.database}" +
                        "?sslMode=REQUIRED&characterEncoding=utf8"
                hikari.username = config.username
                hikari.password = config.password
                hikari.driverClassName = "com.mysql.cj.jdbc.Driver"
                hikari.maximumPoolSize = config.poolSize
            }
            else -> {
                // SQLite default — single shared writer, WAL mode for concurrent reads
                val dbFile = server.method_3831().resolve("config/pokecrates/pokecrates.db").toFile()
                // Parent directories are created first so the SQLite driver can create the file
                // inside them.
                dbFile.parentFile.mkdirs()
                hikari.jdbcUrl = "jdbc:sqlite:${dbFile.absolutePath}"
                hikari.driverClassName = "org.sqlite.JDBC"
                // Every caller shares this one connection, including the synchronous reads. A
                // second borrower waits up to connectionTimeout (10 s) and then gets an exception.
                hikari.maximumPoolSize = 1   // SQLite only needs one writer
                hikari.addDataSourceProperty("journal_mode", "WAL")
            }
        }

        hikari.poolName = "PokeCrates-HikariPool"
        // All timeouts are in milliseconds: 10 s to get a connection, 5 min idle, 30 min maximum
        // lifetime.
        hikari.connectionTimeout = 10_000L
        hikari.idleTimeout = 300_000L
        hikari.maxLifetime = 1_800_000L
        hikari.minimumIdle = 1

        return HikariDataSource(hikari)
    }

    // -------------------------------------------------------------------------
    // Schema

    private fun createTables() {
        dataSource.connection.use { conn ->
            conn.createStatement().use { stmt ->
                if (config.type.equals("mysql", true)) {
                    // The composite key (uuid, crate_id) is the conflict target every virtual_keys
                    // upsert relies on.
                    stmt.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS virtual_keys (
                            uuid         VARCHAR(36)  NOT NULL,
                            crate_id     VARCHAR(64)  NOT NULL,
                            amount       INT          NOT NULL DEFAULT 0,
                            PRIMARY KEY (uuid, crate_id)
                        ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
                    """.trimIndent())

                    // The primary key allows one crate per block position.
                    stmt.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS crate_locations (
                            world    VARCHAR(128) NOT NULL,
                            x        INT          NOT NULL,
                            y        INT          NOT NULL,
                            z        INT          NOT NULL,
                            crate_id VARCHAR(64)  NOT NULL,
                            PRIMARY KEY (world, x, y, z)
                        ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
                    """.trimIndent())

                    stmt.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS pity_tracker (
                            uuid       VARCHAR(36)  NOT NULL,
                            crate_id   VARCHAR(64)  NOT NULL,
                            spin_count INT          NOT NULL DEFAULT 0,
                            PRIMARY KEY (uuid, crate_id)
                        ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4
                    """.trimIndent())
                } else {
                    stmt.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS virtual_keys (
                            uuid     TEXT    NOT NULL,
                            crate_id TEXT    NOT NULL,
                            amount   INTEGER NOT NULL DEFAULT 0,
                            PRIMARY KEY (uuid, crate_id)
                        )
                    """.trimIndent())

                    stmt.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS crate_locations (
                            world    TEXT    NOT NULL,
                            x        INTEGER NOT NULL,
                            y        INTEGER NOT NULL,
                            z        INTEGER NOT NULL,
                            crate_id TEXT    NOT NULL,
                            PRIMARY KEY (world, x, y, z)
                        )
                    """.trimIndent())

                    stmt.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS pity_tracker (
                            uuid       TEXT    NOT NULL,
                            crate_id   TEXT    NOT NULL,
                            spin_count INTEGER NOT NULL DEFAULT 0,
                            PRIMARY KEY (uuid, crate_id)
                        )
                    """.trimIndent())
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    // Player key cache

    /**
     * Load a player's keys from the DB into the in-memory cache.
     * Call this when the player logs in.
     */
    fun loadPlayerCache(uuid: UUID): CompletableFuture<Void> = runAsync {
        val keys = ConcurrentHashMap<String, Int>()
        dataSource.connection.use { conn ->
            conn.prepareStatement(
                "SELECT crate_id, amount FROM virtual_keys WHERE uuid = ? AND amount > 0"
            ).use { stmt ->
                stmt.setString(1, uuid.toString())
                val rs = stmt.executeQuery()
                while (rs.next()) {
                    // Only positive counts are loaded, so a crate with no keys is absent and reads
                    // as 0 through getOrDefault.
                    keys[rs.getString("crate_id")] = rs.getInt("amount")
                }
            }
        }
        // Until this assignment, lookups for the player go to the database. The map is then
        // replaced as a whole.
        keyCache[uuid] = keys
        PokeCrates.LOGGER.debug("Loaded key cache for $uuid (${keys.size} entries)")
    }

    /**
     * Flush a player's keys to the DB and remove from cache.
     * Call this when the player disconnects.
     */
    fun saveAndEvictPlayerCache(uuid: UUID): CompletableFuture<Void> {
        // The entry leaves the cache before the flush is queued, so later getKeys calls read the
        // database. A player who was never loaded gets an already-completed future, and nothing is
        // written.
        val map = keyCache.remove(uuid) ?: return CompletableFuture.completedFuture(null)
        return runAsync {
            flushKeys(uuid, map)
            PokeCrates.LOGGER.debug("Flushed & evicted key cache for $uuid")
        }
    }

    /**
     * Flush everything in the key cache to the database. (Called on server shutdown)
     */
    fun saveAllCaches() {
        // Each player is flushed separately, so one failure is logged and the rest still get
        // written. This runs on the calling thread.
        for ((uuid, keys) in keyCache) {
            try {
                flushKeys(uuid, keys)
            } catch (e: Exception) {
                PokeCrates.LOGGER.error("Failed to flush keys for $uuid", e)
            }
        }
        // Clears every entry, including any whose flush failed above.
        keyCache.clear()
        PokeCrates.LOGGER.info("Flushed all player key caches to database")
    }

    /**
     * Write a player's cache state to the database.
     */
    private fun flushKeys(uuid: UUID, keys: Map<String, Int>) {
        // Stores the cached absolute amount, not a delta, so the last value written wins.
        val upsertSql = if (config.type.equals("mysql", true)) {
            """
            INSERT INTO virtual_keys (uuid, crate_id, amount) VALUES (?, ?, ?)
            ON DUPLICATE KEY UPDATE amount = VALUES(amount)
            """.trimIndent()
        } else {
            """
            INSERT INTO virtual_keys (uuid, crate_id, amount) VALUES (?, ?, ?)
            ON CONFLICT(uuid, crate_id) DO UPDATE SET amount = excluded.amount
            """.trimIndent()
        }

        dataSource.connection.use { conn ->
            conn.autoCommit = false
            try {
                conn.prepareStatement(upsertSql).use { stmt ->
                    for ((crateId, amount) in keys) {
                        stmt.setString(1, uuid.toString())
                        stmt.setString(2, crateId)
                        stmt.setInt(3, amount)
                        stmt.addBatch()
                    }
                    stmt.executeBatch()
                }
                conn.commit()
            } catch (e: Exception) {
                conn.rollback()
                throw e
            } finally {
                // Restores auto-commit before the connection goes back to the pool, because the
                // other methods issue single statements without committing.
                conn.autoCommit = true
            }
        }
    }

    // -------------------------------------------------------------------------
    // Virtual key API (synchronous reads from cache)

    /**
     * Returns the number of [crateId] keys owned by [uuid].
     * Reads from the in-memory cache if the player is online.
     * Falls back to a synchronous DB call for offline players.
     */
    fun getKeys(uuid: UUID, crateId: String): Int {
        val cached = keyCache[uuid]
        if (cached != null) {
            // Crate IDs are stored and looked up lowercased, so "Gold" and "gold" share one count.
            return cached.getOrDefault(crateId.lowercase(), 0)
        }
        // Player not in cache (offline query, or a login load still queued) — hit DB, in turn
        // behind the queued work. Keys given while the load runs then read and change the loaded
        // cache, instead of a count that the load's result and the pending writes overwrite.
        return executor.submit(Callable { getKeysFromDb(uuid, crateId.lowercase()) }).get()
    }

    /**
     * Returns a map of all crate_id -> amount for a player.
     */
    fun getAllKeys(uuid: UUID): Map<String, Int> {
        val cached = keyCache[uuid]
        if (cached != null) {
            // Returns a new map and drops zeros to match the database query's amount > 0 filter.
            return cached.filterValues { it > 0 }
        }
        return getAllKeysFromDb(uuid)
    }

    /**
     * Set (upsert) a player's key count for a crate.
     * Updates the cache if the player is loaded and writes to the DB asynchronously.
     */
    fun setKeys(uuid: UUID, crateId: String, amount: Int) {
        val crate = crateId.lowercase()
        // Only loaded players are cached; offline players are read from the DB
        keyCache[uuid]?.put(crate, amount)
        // Async background write  for persistence
        asyncUpsertKey(uuid, crate, amount)
    }

    /**
     * Add [amount] keys. Returns the new total.
     */
    fun addKeys(uuid: UUID, crateId: String, amount: Int): Int {
        val current = getKeys(uuid, crateId)
        // No bounds are checked, so a negative amount lowers the count. Example: 5 owned, add -2,
        // stores 3.
        val newAmount = current + amount
        setKeys(uuid, crateId, newAmount)
        return newAmount
    }

    /**
     * Remove [amount] keys. Returns false if they don't have enough.
     */
    fun removeKeys(uuid: UUID, crateId: String, amount: Int): Boolean {
        val current = getKeys(uuid, crateId)
        // Taking exactly the amount owned succeeds. For example, removing 3 of 3 returns true and
        // stores 0.
        if (current < amount) return false
        setKeys(uuid, crateId, current - amount)
        return true
    }

    // -------------------------------------------------------------------------
    // Internal DB fallback

    private fun getKeysFromDb(uuid: UUID, crateId: String): Int =
        dataSource.connection.use { conn ->
            conn.prepareStatement(
                "SELECT amount FROM virtual_keys WHERE uuid = ? AND crate_id = ?"
            ).use { stmt ->
                stmt.setString(1, uuid.toString())
                // Already lowercased by getKeys.
                stmt.setString(2, crateId)
                val rs = stmt.executeQuery()
                if (rs.next()) rs.getInt("amount") else 0
            }
        }

    private fun getAllKeysFromDb(uuid: UUID): Map<String, Int> {
        val keys = mutableMapOf<String, Int>()
        dataSource.connection.use { conn ->
            conn.prepareStatement(
                "SELECT crate_id, amount FROM virtual_keys WHERE uuid = ? AND amount > 0"
            ).use { stmt ->
                stmt.setString(1, uuid.toString())
                val rs = stmt.executeQuery()
                while (rs.next()) keys[rs.getString("crate_id")] = rs.getInt("amount")
            }
        }
        return keys
    }

    private fun asyncUpsertKey(uuid: UUID, crateId: String, amount: Int) {
        val upsertSql = if (config.type.equals("mysql", true)) {
            """
            INSERT INTO virtual_keys (uuid, crate_id, amount) VALUES (?, ?, ?)
            ON DUPLICATE KEY UPDATE amount = VALUES(amount)
            """.trimIndent()
        } else {
            """
            INSERT INTO virtual_keys (uuid, crate_id, amount) VALUES (?, ?, ?)
            ON CONFLICT(uuid, crate_id) DO UPDATE SET amount = excluded.amount
            """.trimIndent()
        }

        runAsync {
            dataSource.connection.use { conn ->
                conn.prepareStatement(upsertSql).use { stmt ->
                    stmt.setString(1, uuid.toString())
                    stmt.setString(2, crateId)
                    stmt.setInt(3, amount)
                    stmt.executeUpdate()
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    // Pity Tracker API (synchronous)

    fun getPityCount(uuid: UUID, crateId: String): Int =
        dataSource.connection.use { conn ->
            conn.prepareStatement(
                "SELECT spin_count FROM pity_tracker WHERE uuid = ? AND crate_id = ?"
            ).use { stmt ->
                stmt.setString(1, uuid.toString())
                // Lowercased to match the form written by incrementPityCount.
                stmt.setString(2, crateId.lowercase())
                val rs = stmt.executeQuery()
                if (rs.next()) rs.getInt("spin_count") else 0
            }
        }

    fun incrementPityCount(uuid: UUID, crateId: String): Int {
        val crate = crateId.lowercase()
        // The increment happens inside the database, and the first spin inserts 1. For example, no
        // row gives 1, and the next call gives 2.
        val upsertSql = if (config.type.equals("mysql", true)) {
            """
            INSERT INTO pity_tracker (uuid, crate_id, spin_count) VALUES (?, ?, 1)
            ON DUPLICATE KEY UPDATE spin_count = spin_count + 1
            """.trimIndent()
        } else {
            """
            INSERT INTO pity_tracker (uuid, crate_id, spin_count) VALUES (?, ?, 1)
            ON CONFLICT(uuid, crate_id) DO UPDATE SET spin_count = spin_count + 1
            """.trimIndent()
        }
        dataSource.connection.use { conn ->
            conn.prepareStatement(upsertSql).use { stmt ->
                stmt.setString(1, uuid.toString())
                stmt.setString(2, crate)
                stmt.executeUpdate()
            }
        }
        // This read runs after the upsert's use block has returned its connection. With the SQLite
        // pool capped at one connection, a nested borrow would wait for itself until
        // connectionTimeout ran out.
        return getPityCount(uuid, crate)
    }

    /**
     * Only updates an existing row. With no row nothing is inserted, and getPityCount still
     * reports 0.
     */
    fun resetPityCount(uuid: UUID, crateId: String) {
        val crate = crateId.lowercase()
        dataSource.connection.use { conn ->
            conn.prepareStatement(
                "UPDATE pity_tracker SET spin_count = 0 WHERE uuid = ? AND crate_id = ?"
            ).use { stmt ->
                stmt.setString(1, uuid.toString())
                stmt.setString(2, crate)
                stmt.executeUpdate()
            }
        }
    }

    // -------------------------------------------------------------------------
    // Crate Location API (synchronous)

    fun setCrateLocation(world: String, pos: class_2338, crateId: String) {
        // Registering a crate on an occupied position replaces its crate ID, since the key is
        // world plus x, y, z.
        val upsertSql = if (config.type.equals("mysql", true)) {
            """
            INSERT INTO crate_locations (world, x, y, z, crate_id) VALUES (?, ?, ?, ?, ?)
            ON DUPLICATE KEY UPDATE crate_id = VALUES(crate_id)
            """.trimIndent()
        } else {
            """
            INSERT INTO crate_locations (world, x, y, z, crate_id) VALUES (?, ?, ?, ?, ?)
            ON CONFLICT(world, x, y, z) DO UPDATE SET crate_id = excluded.crate_id
            """.trimIndent()
        }
        dataSource.connection.use { conn ->
            conn.prepareStatement(upsertSql).use { stmt ->
                stmt.setString(1, world)
                // Bound to the columns x, y and z in that order, the same order
                // getAllCrateLocations reads them back.
                stmt.setInt(2, pos.method_10263())
                stmt.setInt(3, pos.method_10264())
                stmt.setInt(4, pos.method_10260())
                stmt.setString(5, crateId.lowercase())
                stmt.executeUpdate()
            }
        }
    }

    fun removeCrateLocation(world: String, pos: class_2338): Boolean =
        dataSource.connection.use { conn ->
            conn.prepareStatement(
                "DELETE FROM crate_locations WHERE world = ? AND x = ? AND y = ? AND z = ?"
            ).use { stmt ->
                stmt.setString(1, world)
                stmt.setInt(2, pos.method_10263())
                stmt.setInt(3, pos.method_10264())
                stmt.setInt(4, pos.method_10260())
                // True only when a row existed at that position and was deleted.
                stmt.executeUpdate() > 0
            }
        }

    /**
     * Returns the crate ID linked to the given block position, or null.
     */
    fun getCrateAt(world: String, pos: class_2338): String? =
        dataSource.connection.use { conn ->
            conn.prepareStatement(
                "SELECT crate_id FROM crate_locations WHERE world = ? AND x = ? AND y = ? AND z = ?"
            ).use { stmt ->
                stmt.setString(1, world)
                stmt.setInt(2, pos.method_10263())
                stmt.setInt(3, pos.method_10264())
                stmt.setInt(4, pos.method_10260())
                val rs = stmt.executeQuery()
                // Returns null when no crate is registered at the position.
                if (rs.next()) rs.getString("crate_id") else null
            }
        }

    fun getAllCrateLocations(): List<CrateLocation> {
        val locations = mutableListOf<CrateLocation>()
        dataSource.connection.use { conn ->
            conn.createStatement().use { stmt ->
                val rs = stmt.executeQuery("SELECT world, x, y, z, crate_id FROM crate_locations")
                while (rs.next()) {
                    locations.add(
                        CrateLocation(
                            world = rs.getString("world"),
                            pos = class_2338(rs.getInt("x"), rs.getInt("y"), rs.getInt("z")),
                            crateId = rs.getString("crate_id")
                        )
                    )
                }
            }
        }
        return locations
    }

    // -------------------------------------------------------------------------
    // Lifecycle

    fun close() {
        try {
            // Queued async writes finish first (a player who left just before the stop still has
            // a flush queued), then the cache is flushed synchronously while the pool is still
            // open, so the newest counts are written last. An exception here skips the remaining
            // shutdown steps and goes to the error log.
            executor.shutdown()
            executor.awaitTermination(10, TimeUnit.SECONDS)
            saveAllCaches()
            dataSource.close()
            PokeCrates.LOGGER.info("Closed PokéCrates database pool")
        } catch (e: Exception) {
            PokeCrates.LOGGER.error("Error closing database", e)
        }
    }

    // -------------------------------------------------------------------------
    // Helpers

    private fun runAsync(block: () -> Unit): CompletableFuture<Void> =
        CompletableFuture.runAsync({
            // Exceptions are logged and swallowed, so the returned future always completes
            // normally and callers never see a failed write.
            try { block() } catch (e: Exception) {
                PokeCrates.LOGGER.error("Async DB error", e)
            }
        }, executor)
}
