package com.belnofen.pokecrates

import com.belnofen.pokecrates.command.PokeCratesCommand
import com.belnofen.pokecrates.crate.CrateManager
import com.belnofen.pokecrates.database.DatabaseManager
import com.belnofen.pokecrates.network.CrateNetworking
import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents
import net.fabricmc.fabric.api.event.player.UseBlockCallback
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents
import net.minecraft.class_1269
import net.minecraft.class_3222
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The main entrypoint. Crates and the database exist only while a server runs: both are created
 * when it has started and replaced on the next start, so a world opened twice reads its files anew.
 */
object PokeCrates : ModInitializer {
    val LOGGER: Logger = LoggerFactory.getLogger("pokecrates")
    var crateManager: CrateManager? = null
    var database: DatabaseManager? = null

    override fun onInitialize() {
        CrateNetworking.registerServer()

        ServerLifecycleEvents.SERVER_STARTED.register { server ->
            val manager = CrateManager(server)
            crateManager = manager
            // With "enabled": false there are no keys or links, and every crate action stops early.
            database = if (manager.globalConfig.database.enabled) DatabaseManager(server, manager.globalConfig.database) else null
        }
        // close() flushes the cached keys of players still online before the pool shuts.
        ServerLifecycleEvents.SERVER_STOPPING.register { database?.close() }

        ServerPlayConnectionEvents.JOIN.register { handler, _, _ ->
            database?.loadPlayerCache(handler.field_14140.method_5667())
        }
        ServerPlayConnectionEvents.DISCONNECT.register { handler, _ ->
            database?.saveAndEvictPlayerCache(handler.field_14140.method_5667())
        }

        UseBlockCallback.EVENT.register { player, world, _, hit ->
            // The callback fires on the client too; only the server knows the links.
            if (player !is class_3222) return@register class_1269.field_5811
            val crateId = crateManager?.getCrateAt(PokeCratesCommand.worldId(world), hit.method_17777())
                ?: return@register class_1269.field_5811
            CrateNetworking.openCrateScreen(player, crateId)
            class_1269.field_5812
        }

        CommandRegistrationCallback.EVENT.register { dispatcher, _, _ -> PokeCratesCommand.register(dispatcher) }
    }
}
