/*
 * Registers the client's handlers for the three crate packets on CrateNetworking.CHANNEL. The open
 * and state packets copy their fields into CrateClientState, decoding the JSON lists with one
 * shared Gson and the list types below. The open packet then hands a new CrateOwoScreen to the
 * runtime, while the state packet only asks a CrateOwoScreen already showing to refresh. The
 * result packet, and any spin frame that names a sound, goes through playSound. State is always
 * written before the screen is built or refreshed, so the screen reads the values that just
 * arrived.
 */
package com.belnofen.pokecrates

import com.belnofen.pokecrates.network.CrateNetworking
import com.belnofen.pokecrates.network.CratePackets
import com.belnofen.pokecrates.network.DisplayItemData
import com.belnofen.pokecrates.screen.CrateOwoScreen
import com.belnofen.pokecrates.state.CrateClientState
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.wispforest.owo.network.OwoNetChannel
import net.fabricmc.api.ClientModInitializer
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.minecraft.class_2960
import net.minecraft.class_7923

/**
 * The client entrypoint: takes the three packets the server declares deferred. Each fills
 * CrateClientState, which the screen reads on its next refresh.
 */
@Environment(EnvType.CLIENT)
object PokeCratesClient : ClientModInitializer {

    private val gson = Gson()
    /**
     * The full generic types are needed so that Gson builds DisplayItemData elements; given only
     * List, it would build maps for the item lists.
     */
    private val stringList = object : TypeToken<List<String>>() {}.type
    private val itemList = object : TypeToken<List<DisplayItemData>>() {}.type

    override fun onInitializeClient() {
        // The open packet leaves isSpinning, the preview fields and both item lists untouched, so
        // right after opening they hold whatever clear() left until a state packet fills them.
        CrateNetworking.CHANNEL.registerClientbound(CratePackets.OpenCrateScreen::class.java) { message, access ->
            CrateClientState.crateId = message.crateId
            CrateClientState.keyCount = message.playerKeys
            CrateClientState.rewardSummary = gson.fromJson(message.rewardSummaryJson, stringList)
            CrateClientState.totalSpins = message.totalCrateSpins
            CrateClientState.spinsUntilPity = message.spinsUntilPity
            access.runtime().method_1507(CrateOwoScreen())
        }

        // Every field is overwritten on each frame, so a later packet fully replaces an earlier
        // one. The as? cast at the end means a packet that arrives while no crate screen is
        // showing still updates the state but refreshes nothing.
        CrateNetworking.CHANNEL.registerClientbound(CratePackets.CrateStatePayload::class.java) { message, access ->
            CrateClientState.crateId = message.crateId
            CrateClientState.keyCount = message.playerKeys
            CrateClientState.isSpinning = message.isSpinning
            CrateClientState.showingPreview = message.previewMode
            CrateClientState.previewPage = message.previewPage
            CrateClientState.previewTotalPages = message.previewTotalPages
            CrateClientState.displayItems = gson.fromJson(message.spinItemsJson, itemList)
            CrateClientState.previewItems = gson.fromJson(message.previewItemsJson, itemList)
            CrateClientState.rewardSummary = gson.fromJson(message.rewardSummaryJson, stringList)
            CrateClientState.totalSpins = message.totalCrateSpins
            CrateClientState.spinsUntilPity = message.spinsUntilPity
            // Spin frames name the tick sound; idle and preview states send "".
            if (message.movingItemSound.isNotEmpty()) playSound(access, message.movingItemSound)
            (access.runtime().field_1755 as? CrateOwoScreen)?.onStateUpdated()
        }

        CrateNetworking.CHANNEL.registerClientbound(CratePackets.SpinResultPayload::class.java) { message, access ->
            playSound(access, message.rewardSound)
        }
    }

    // A sound id that is not registered, e.g. from a mod that is not installed, plays nothing.
    private fun playSound(access: OwoNetChannel.ClientAccess, soundId: String) {
        val sound = class_7923.field_41172.method_10223(class_2960.method_60654(soundId)) ?: return
        // Plays at volume 1 and pitch 1; with no client player the ?. drops the sound.
        access.player()?.method_5783(sound, 1.0f, 1.0f)
    }
}
