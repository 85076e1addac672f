/*
 * Loads crate definitions and a global config from JSON under config/pokecrates, keeps crates in
 * memory keyed by lowercased id, and picks and awards prizes. The constructor sets both file paths
 * and then calls loadAll, which reads the global config before the crates. selectPrizeFrom makes a
 * weighted random pick, and awardPrize runs that prize's commands and sends its messages with
 * %player% filled in. Crate-block positions are looked up through PokeCrates.database rather than
 * held here.
 */
package com.belnofen.pokecrates.crate

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.belnofen.pokecrates.PokeCrates
import com.belnofen.pokecrates.config.CrateConfig
import com.belnofen.pokecrates.config.DisplayItem
import com.belnofen.pokecrates.config.GlobalConfig
import com.belnofen.pokecrates.config.Prize

import java.io.File
import java.util.UUID

import kotlin.random.Random

import net.minecraft.class_2338
import net.minecraft.class_2561
import net.minecraft.class_3222
import net.minecraft.server.MinecraftServer

class CrateManager {

    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()
    private val cratesFolder: File
    private val configFile: File
    private val server: MinecraftServer

    /**
     * Keys are crateID.lowercase(), and getCrate lowercases its argument too, so lookups ignore
     * case.
     */
    val crates: MutableMap<String, CrateConfig> = mutableMapOf()
    /**
     * Replaced on every load, and reset to defaults when the file is missing or fails to parse.
     */
    var globalConfig: GlobalConfig = GlobalConfig()
    val playersOpening: MutableSet<UUID> = mutableSetOf()

    /**
     * Both paths must be assigned before loadAll runs, because the loaders read them.
     */
    constructor(server: MinecraftServer) {
        this.server = server
        this.cratesFolder = server.method_3831().resolve("config/pokecrates/crates").toFile()
        this.configFile = server.method_3831().resolve("config/pokecrates/config.json").toFile()
        loadAll()
    }

    fun loadAll() {
        loadGlobalConfig()
        loadCrates()
    }

    private fun loadGlobalConfig() {
        if (configFile.exists()) {
            try {
                // A parse or read failure goes to the catch, which resets to defaults and
                // overwrites the file with them.
                globalConfig = gson.fromJson(configFile.readText(), GlobalConfig::class.java)
                PokeCrates.LOGGER.info("Loaded global config")
            } catch (e: Exception) {
                PokeCrates.LOGGER.error("Failed to load global config", e)
                globalConfig = GlobalConfig()
                saveGlobalConfig()
            }
        } else {
            globalConfig = GlobalConfig()
            saveGlobalConfig()
            PokeCrates.LOGGER.info("Created default global config")
        }
    }

    /**
     * Errors are only logged, so loading carries on with the in-memory defaults even if the write
     * fails.
     */
    private fun saveGlobalConfig() {
        try {
            configFile.parentFile.mkdirs()
            configFile.writeText(gson.toJson(globalConfig))
        } catch (e: Exception) {
            PokeCrates.LOGGER.error("Failed to save global config", e)
        }
    }

    private fun loadCrates() {
        // Clearing first means a reload drops crates whose files were removed.
        crates.clear()
        cratesFolder.mkdirs()

        // listFiles returns null when the folder cannot be listed, and that case is treated the
        // same as an empty folder.
        val files = cratesFolder.listFiles { f -> f.extension == "json" } ?: emptyArray()
        // The sample is registered directly inside createSampleCrate, since the files array stays
        // empty and the loop below does nothing.
        if (files.isEmpty()) {
            createSampleCrate()
        }

        for (file in files) {
            try {
                val config = gson.fromJson(file.readText(), CrateConfig::class.java)
                // A later file with the same id in any letter case replaces an earlier one. A file
                // that fails to parse is logged and skipped.
                crates[config.crateID.lowercase()] = config
                PokeCrates.LOGGER.info("Loaded crate: ${config.crateID} with ${config.prizes.size} prizes")
            } catch (e: Exception) {
                PokeCrates.LOGGER.error("Failed to load crate from ${file.name}", e)
            }
        }

        PokeCrates.LOGGER.info("Loaded ${crates.size} crates")
    }

    private fun createSampleCrate() {
        val sampleCrate = CrateConfig(
            crateID = "sample",
            crateName = "&6&lSample Crate",
            screenName = "&6&lSample Crate",
            prizes = listOf(
                Prize(
                    weight = 50.0,
                    command = "give %player% minecraft:diamond 1",
                    displayItem = DisplayItem(
                        material = "minecraft:diamond",
                        displayname = "&bDiamond",
                        lore = listOf("&7A shiny diamond!")
                    ),
                    broadcastPlayer = "&aYou won a Diamond!"
                ),
                Prize(
                    weight = 30.0,
                    command = "give %player% minecraft:emerald 3",
                    displayItem = DisplayItem(
                        material = "minecraft:emerald",
                        displayname = "&aEmeralds x3",
                        lore = listOf("&7Three emeralds!")
                    ),
                    broadcastPlayer = "&aYou won 3 Emeralds!"
                ),
                Prize(
                    weight = 10.0,
                    command = "give %player% minecraft:netherite_ingot 1",
                    displayItem = DisplayItem(
                        material = "minecraft:netherite_ingot",
                        displayname = "&8Netherite Ingot",
                        lore = listOf("&7Rare netherite!")
                    ),
                    messageGlobal = true,
                    broadcastGlobal = "&6%player% &ewon a &8Netherite Ingot &efrom a crate!",
                    broadcastPlayer = "&6You won a Netherite Ingot!"
                )
            )
        )

        val file = File(cratesFolder, "sample.json")
        file.writeText(gson.toJson(sampleCrate))
        crates["sample"] = sampleCrate

        PokeCrates.LOGGER.info("Created sample crate")
    }

    fun getCrate(crateId: String): CrateConfig? = crates[crateId.lowercase()]

    fun getCrateIds(): Set<String> = crates.keys

    fun selectPrize(crate: CrateConfig): Prize? = selectPrizeFrom(crate.prizes)

    /**
     * Walks the list and subtracts each weight from a roll in [0, total). With weights 50, 30 and
     * 10 the total is 90. A roll of 70 leaves 20 after the first prize, then -10 after the second,
     * so the second prize is returned.
     */
    fun selectPrizeFrom(prizes: List<Prize>): Prize? {
        if (prizes.isEmpty()) return null

        val totalWeight = prizes.sumOf { it.weight }
        // A list whose weights sum to zero or less yields null rather than a pick.
        if (totalWeight <= 0) return null

        var roll = Random.nextDouble() * totalWeight
        for (prize in prizes) {
            roll -= prize.weight
            if (roll <= 0) return prize
        }

        // Reached only when floating-point rounding leaves the roll just above zero after the last
        // subtraction.
        return prizes.last()
    }

    fun awardPrize(player: class_3222, crate: CrateConfig, prize: Prize) {
        // Execute commands
        for (cmd in prize.getAllCommands()) {
            // Each command has %player% replaced by the text of player.method_5477() before it is
            // passed on.
            val processed = cmd.replace("%player%", player.method_5477().string)
            server.method_3734().method_44252(server.method_3739(), processed)
        }

        // Message player
        if (prize.messagePlayer && prize.broadcastPlayer.isNotEmpty()) {
            player.method_7353(
                class_2561.method_43470(formatColors(prize.broadcastPlayer)),
                false
            )
        }

        // Broadcast globally
        if (prize.messageGlobal && prize.broadcastGlobal.isNotEmpty()) {
            val globalMsg = prize.broadcastGlobal.replace("%player%", player.method_5477().string)
            server.method_3760().method_43514(
                class_2561.method_43470(formatColors(globalMsg)),
                false
            )
        }
    }

    /**
     * Returns null when PokeCrates.database is null.
     */
    fun getCrateAt(world: String, pos: class_2338): String? {
        return PokeCrates.database?.getCrateAt(world, pos)
    }

    companion object {
        /**
         * Every ampersand becomes §, including ampersands meant as literal text.
         */
        fun formatColors(text: String): String {
            return text.replace("&", "§")
        }
    }
}
