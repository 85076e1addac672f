package com.belnofen.pokecrates.network

/**
 * C2S types travel from client to server and S2C types from server to client. Item and reward
 * lists cross as JSON strings. CloseRequest holds only a placeholder byte, defaulting to 0,
 * because a Kotlin data class needs at least one constructor property.
 */
object CratePackets {

    // C2S — player confirmed the spin
    data class SpinRequest(val crateId: String)

    // C2S — player wants preview
    data class PreviewRequest(val crateId: String)

    // C2S — back from preview
    data class PreviewBackRequest(val crateId: String)

    // C2S — player closed the screen
    data class CloseRequest(val placeholder: Byte = 0)

    // C2S — flip to a different preview page
    data class PreviewPageRequest(val crateId: String, val page: Int)

    // S2C — server opened the GUI, send initial data
    data class OpenCrateScreen(
        val crateId: String,
        val crateName: String,
        val keyCount: Int,
        val rewardSummaryJson: String,
        val totalSpins: Int,
        val spinsUntilPity: Int
    )

    // S2C — full refresh of screen state
    data class CrateStatePayload(
        val crateId: String,
        val crateName: String,
        val keyCount: Int,
        val isSpinning: Boolean,
        val showingPreview: Boolean,
        val previewPage: Int,
        val previewTotalPages: Int,
        val displayItemsJson: String,
        val previewItemsJson: String,
        val rewardSummaryJson: String,
        val soundToPlay: String,
        val totalSpins: Int,
        val spinsUntilPity: Int
    )

    // S2C — spin result reveal
    data class SpinResultPayload(
        val wonItemName: String,
        val wonItemMaterial: String,
        val rewardSound: String
    )
}
