package com.belnofen.pokecrates.state

import com.belnofen.pokecrates.network.DisplayItemData
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment

/**
 * What the client knows of the open crate, filled from the server's packets and read by
 * CrateOwoScreen. clear() runs when the screen closes, so the next crate starts from nothing.
 */
@Environment(EnvType.CLIENT)
object CrateClientState {
    var crateId = ""
    var keyCount = 0
    var isSpinning = false
    var showingPreview = false
    var previewPage = 0
    var previewTotalPages = 0
    var displayItems: List<DisplayItemData> = emptyList()
    var previewItems: List<DisplayItemData> = emptyList()
    var rewardSummary: List<String> = emptyList()
    var totalSpins = 0
    var spinsUntilPity = 0

    fun clear() {
        crateId = ""
        keyCount = 0
        isSpinning = false
        showingPreview = false
        previewPage = 0
        previewTotalPages = 0
        displayItems = emptyList()
        previewItems = emptyList()
        rewardSummary = emptyList()
        totalSpins = 0
        spinsUntilPity = 0
    }
}
