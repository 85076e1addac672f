package com.belnofen.pokecrates.network

/**
 * C2S types travel from client to server and S2C types from server to client. Item and reward
 * lists cross as JSON strings. CloseRequest holds only a placeholder byte, defaulting to 0,
 * because a Kotlin data class needs at least one constructor property. Each is a JVM record
 * (@JvmRecord), since owo's channel registers record classes only.
 */
object CratePackets {

    // C2S — player confirmed the spin
    @JvmRecord
    data class SpinRequest(val crateId: String)

    // C2S — player wants preview
    @JvmRecord
    data class PreviewRequest(val crateId: String)

    // C2S — back from preview
    @JvmRecord
    data class PreviewBackRequest(val crateId: String)

    // C2S — player closed the screen
    @JvmRecord
    data class CloseRequest(val placeholder: Byte = 0)

    // C2S — flip to a different preview page
    @JvmRecord
    data class PreviewPageRequest(val crateId: String, val page: Int)

    // S2C — server opened the GUI, send initial data
    @JvmRecord
    data class OpenCrateScreen(
        val crateId: String,
        val crateName: String,
        val playerKeys: Int,
        val rewardSummaryJson: String,
        val totalCrateSpins: Int,
        val spinsUntilPity: Int
    )

    // S2C — full refresh of screen state
    @JvmRecord
    data class CrateStatePayload(
        val crateId: String,
        val crateName: String,
        val playerKeys: Int,
        val isSpinning: Boolean,
        val previewMode: Boolean,
        val previewPage: Int,
        val previewTotalPages: Int,
        val spinItemsJson: String,
        val previewItemsJson: String,
        val rewardSummaryJson: String,
        val movingItemSound: String,
        val totalCrateSpins: Int,
        val spinsUntilPity: Int
    )

    // S2C — spin result reveal
    @JvmRecord
    data class SpinResultPayload(
        val wonItemName: String,
        val wonItemMaterial: String,
        val rewardSound: String
    )
}
