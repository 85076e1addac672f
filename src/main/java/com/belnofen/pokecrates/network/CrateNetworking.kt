/*
 * Runs a server-side crate-opening screen over one owo network channel. openCrateScreen creates a
 * per-player session in activeSessions and sends the open-screen payload plus an idle strip; the
 * serverbound handlers then react to spin, preview, paging and close requests. A spin uses up one
 * key and raises the pity counter. It then picks the winner, from pity-flagged prizes once the
 * threshold is reached, places it in a 60-item strip and streams 45 frames with growing delays,
 * each frame rescheduled from a background thread back onto the server thread. finishSpin awards
 * the prize and restores the idle view two seconds later, while closing mid-spin awards the stored
 * prize at once.
 */
package com.belnofen.pokecrates.network

import com.google.gson.Gson
import com.belnofen.pokecrates.PokeCrates
import com.belnofen.pokecrates.config.CrateConfig
import com.belnofen.pokecrates.config.Prize
import com.belnofen.pokecrates.crate.CrateManager
import com.belnofen.pokecrates.database.DatabaseManager
import io.wispforest.owo.network.OwoNetChannel
import java.util.UUID
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_3222
import net.minecraft.class_7923

object CrateNetworking {

    /**
     * Every payload in this object goes through this single channel. The packet classes registered
     * below must match on both sides for the messages to decode.
     */
    val CHANNEL: OwoNetChannel = OwoNetChannel.create(
        class_2960.method_60655("pokecrates", "crate")
    )

    private val gson = Gson()
    
    // Track active sessions per player
    val activeSessions = mutableMapOf<UUID, CrateSession>()

    /**
     * isSpinning blocks a second spin and the preview. keyConsumed and selectedPrize together let
     * the close handler pay out a spin that was already charged.
     */
    data class CrateSession(
        val crateId: String,
        var isSpinning: Boolean = false,
        var showingPreview: Boolean = false,
        var previewPage: Int = 0,
        var selectedPrize: Prize? = null,
        var keyConsumed: Boolean = false
    )

    fun registerServer() {
        // Register client-bound packets
        CHANNEL.registerClientboundDeferred(CratePackets.OpenCrateScreen::class.java)
        CHANNEL.registerClientboundDeferred(CratePackets.CrateStatePayload::class.java)
        CHANNEL.registerClientboundDeferred(CratePackets.SpinResultPayload::class.java)

        // Register server-bound handlers
        CHANNEL.registerServerbound(CratePackets.SpinRequest::class.java) { message, access ->
            val player = access.player()
            // Requests from a player without a session, meaning the screen was not opened through
            // openCrateScreen, are ignored.
            val session = activeSessions[player.method_5667()] ?: return@registerServerbound
            if (session.isSpinning) return@registerServerbound

            val cm = PokeCrates.crateManager ?: return@registerServerbound
            val db = PokeCrates.database ?: return@registerServerbound
            val crate = cm.getCrate(session.crateId) ?: return@registerServerbound

            // Check key count
            val keyCount = db.getKeys(player.method_5667(), session.crateId)
            // Both the count and the result of removeKeys are checked; if either fails, the
            // request is dropped before any state changes.
            if (keyCount <= 0) return@registerServerbound

            // Consume key
            if (!db.removeKeys(player.method_5667(), session.crateId, 1)) return@registerServerbound

            // These flags are set before rolling, so a close that arrives during the animation
            // sees a paid, running spin. playersOpening also stops openCrateScreen from starting a
            // new session until the spin ends.
            session.isSpinning = true
            session.keyConsumed = true
            cm.playersOpening.add(player.method_5667())

            // Pity system: increment total spins, check if pity triggers
            val newTotalSpins = db.incrementPityCount(player.method_5667(), session.crateId)
            val pityThreshold = crate.pityThreshold
            // The counter is raised first and the new value is compared. With a threshold of 50
            // and a stored count of 49, this spin sees 50 and triggers pity. A threshold of 0 or
            // less turns pity off.
            val pityTriggered = pityThreshold > 0 && newTotalSpins >= pityThreshold

            // Select winner — if pity triggered, pick from pity-flagged prizes only
            val winner = if (pityTriggered) {
                val pityPrizes = crate.prizes.filter { it.pity }
                val pityWinner = if (pityPrizes.isNotEmpty()) {
                    cm.selectPrizeFrom(pityPrizes)
                } else null
                // pityWinner is null when no prize is pity-flagged or when selectPrizeFrom returns
                // null; both cases fall back to a weighted roll over the whole crate.
                if (pityWinner != null) {
                    PokeCrates.LOGGER.info(
                        "Pity triggered for ${player.method_5477().string} on ${session.crateId} at $newTotalSpins spins — awarding: ${pityWinner.displayItem.displayname}"
                    )
                    pityWinner
                } else {
                    // No prizes flagged for pity — fall back to normal RNG
                    PokeCrates.LOGGER.warn(
                        "Pity triggered for ${player.method_5477().string} on ${session.crateId} but no prizes marked as pity — using normal RNG"
                    )
                    cm.selectPrize(crate)
                }
            } else {
                // A natural roll onto a pity prize resets the counter here. Pity-triggered wins
                // are reset later, in finishSpin or in the close handler.
                val normalWinner = cm.selectPrize(crate)
                // If normal roll landed on a pity prize, reset the counter
                if (normalWinner != null && pityThreshold > 0 && normalWinner.pity) {
                    db.resetPityCount(player.method_5667(), session.crateId)
                    PokeCrates.LOGGER.info(
                        "Natural pity-tier roll for ${player.method_5477().string} on ${session.crateId} at $newTotalSpins spins — pity counter reset"
                    )
                }
                normalWinner
            }
            // Stored on the session so that finishSpin or a mid-spin close awards exactly this
            // prize.
            session.selectedPrize = winner

            // Generate full spin item sequence
            val spinItems = mutableListOf<Prize>()
            // The 60 filler slots are rolled with the crate's normal weights, so the strip looks
            // like real odds.
            for (i in 0 until 60) {
                val randomPrize = cm.selectPrize(crate) ?: crate.prizes.first()
                spinItems.add(randomPrize)
            }
            // Frame i shows slots i through i+6. The last frame (i = 45) shows slots 45 to 51,
            // which puts slot 48 in the middle of the seven visible items.
            val winnerPosition = 48
            if (winner != null && winnerPosition < spinItems.size) {
                spinItems[winnerPosition] = winner
            }

            // Start the spin animation
            val totalWeight = crate.prizes.sumOf { it.weight }
            var i = 0
            
            // Snapshot pity values for the animation — refreshed fresh values at end of spin
            val animTotalSpins = db.getPityCount(player.method_5667(), session.crateId)
            val animSpinsUntilPity = (pityThreshold - animTotalSpins).coerceAtLeast(0)
            
            // Local function that captures this spin's state. Each call sends one frame and
            // schedules the next call, until frame 45 hands over to finishSpin.
            fun sendFrame() {
                // Stop if the session was closed or replaced by a newer one
                if (activeSessions[player.method_5667()] !== session) return

                // Incremented before use, so the first frame shows slots 1 to 7.
                i++
                
                val displayItems = (0 until 7).map { j ->
                    val idx = i + j
                    // Slots past the strip become empty DisplayItemData. With 60 items and at most
                    // i = 45, the highest index is 51, so this branch stays unused at these
                    // numbers.
                    if (idx < spinItems.size) prizeToDisplayData(spinItems[idx], totalWeight, false)
                    else DisplayItemData()
                }
                
                // Fetch the current key count
                val freshKeyCount = db.getKeys(player.method_5667(), session.crateId)

                CHANNEL.serverHandle(player).send(
                    CratePackets.CrateStatePayload(
                        crateId = session.crateId,
                        crateName = CrateManager.formatColors(crate.crateName),
                        playerKeys = freshKeyCount,
                        isSpinning = true,
                        previewMode = false,
                        previewPage = 0,
                        previewTotalPages = 0,
                        spinItemsJson = gson.toJson(displayItems),
                        previewItemsJson = "[]",
                        rewardSummaryJson = gson.toJson(crate.rewardSummary.map { CrateManager.formatColors(it) }),
                        movingItemSound = crate.movingItemSound,
                        totalCrateSpins = animTotalSpins,
                        spinsUntilPity = animSpinsUntilPity
                    )
                )

                // Dynamic delay with deceleration
                val animProgress = i.toFloat() / 45f
                val baseDelay = crate.animationInterval
                val delayMs = when {
                    animProgress < 0.4f -> baseDelay
                    animProgress < 0.6f -> baseDelay * 2
                    animProgress < 0.75f -> baseDelay * 3
                    animProgress < 0.85f -> baseDelay * 5
                    animProgress < 0.95f -> baseDelay * 8
                    else -> baseDelay * 12
                }

                // The delay worked out for frame 45 goes unused, because that frame finishes the
                // spin straight away.
                if (i >= 45) {
                    // Animation complete
                    finishSpin(player, session, cm, db, crate, pityTriggered)
                } else {
                    // Each frame gets its own sleeping thread so the server thread is never
                    // blocked. execute returns the next frame to the server thread, where the
                    // session map and the player are used. Every wait lasts at least 50 ms.
                    Thread {
                        try {
                            Thread.sleep(delayMs.coerceAtLeast(50).toLong())
                            player.field_13995.execute { sendFrame() }
                        } catch (_: Exception) {}
                    }.start()
                }
            }
            sendFrame()
        }

        CHANNEL.registerServerbound(CratePackets.PreviewRequest::class.java) { message, access ->
            val player = access.player()
            val session = activeSessions[player.method_5667()] ?: return@registerServerbound
            if (session.isSpinning) return@registerServerbound

            // The preview is refused while a spin is running, so preview state never mixes with
            // the animation.
            session.showingPreview = true
            session.previewPage = 0
            sendPreviewState(player, session)
        }

        CHANNEL.registerServerbound(CratePackets.PreviewBackRequest::class.java) { message, access ->
            val player = access.player()
            val session = activeSessions[player.method_5667()] ?: return@registerServerbound
            session.showingPreview = false
            session.previewPage = 0
            sendIdleState(player, session)
        }

        CHANNEL.registerServerbound(CratePackets.PreviewPageRequest::class.java) { message, access ->
            val player = access.player()
            val session = activeSessions[player.method_5667()] ?: return@registerServerbound
            if (!session.showingPreview) return@registerServerbound

            // The page number comes from the client unchecked here; sendPreviewState clamps it to
            // the valid range.
            session.previewPage = message.page
            sendPreviewState(player, session)
        }

        CHANNEL.registerServerbound(CratePackets.CloseRequest::class.java) { message, access ->
            val player = access.player()
            // Removed first, so any pending frame or idle reset sees the entry gone and stops.
            val session = activeSessions.remove(player.method_5667())
            if (session != null) {
                val cm = PokeCrates.crateManager ?: return@registerServerbound
                // If they closed mid-spin, guarantee the prize
                if (session.isSpinning && session.keyConsumed) {
                    val crate = cm.getCrate(session.crateId)
                    val prize = session.selectedPrize
                    if (crate != null && prize != null) {
                        cm.awardPrize(player, crate, prize)
                        // Reset pity if the threshold was reached or this was a pity reward
                        val db = PokeCrates.database
                        if (db != null && crate.pityThreshold > 0) {
                            val newCount = db.getPityCount(player.method_5667(), session.crateId)
                            // With a threshold of 50, a count of 50 resets the counter. So does
                            // any pity-flagged prize, whether it came from pity or from a natural
                            // roll.
                            if (newCount >= crate.pityThreshold || prize.pity) {
                                db.resetPityCount(player.method_5667(), session.crateId)
                            }
                        }
                        player.method_7353(
                            class_2561.method_43470("§e[PokéCrates] §7Animation cancelled - prize awarded!"),
                            false
                        )
                    }
                }
                // Clears the opening flag so openCrateScreen accepts this player again.
                cm.playersOpening.remove(player.method_5667())
            }
        }
    }

    private fun finishSpin(
        player: class_3222,
        session: CrateSession,
        cm: CrateManager,
        db: DatabaseManager,
        crate: CrateConfig,
        pityTriggered: Boolean
    ) {
        // Cleared before awarding, so a close after this point finds nothing to pay. The session
        // itself stays in activeSessions.
        session.isSpinning = false
        session.keyConsumed = false
        cm.playersOpening.remove(player.method_5667())

        val prize = session.selectedPrize
        if (prize != null) {
            cm.awardPrize(player, crate, prize)

            // If this was a pity-awarded prize, reset pity counter and notify
            if (pityTriggered) {
                // Only pity-triggered wins reset here; a natural pity roll was already reset in
                // the spin handler.
                db.resetPityCount(player.method_5667(), session.crateId)
                player.method_7353(
                    class_2561.method_43470("§d§l✦ PITY REWARD! §7Your guaranteed legendary drop has arrived!"),
                    false
                )
            }

            // Send the spin result to the opener
            CHANNEL.serverHandle(player).send(
                CratePackets.SpinResultPayload(
                    CrateManager.formatColors(prize.displayItem.displayname),
                    prize.displayItem.material,
                    if (prize.rewardSound.isNotEmpty()) prize.rewardSound else crate.rewardSound
                )
            )

            // Broadcast the reward sound to ALL other online players
            if (prize.rewardSound.isNotEmpty()) {
                // Only a prize-specific sound is broadcast. The identifier is parsed and looked
                // up, and if the lookup finds nothing, no other player hears anything.
                val soundId = class_2960.method_60654(prize.rewardSound)
                val soundEvent = class_7923.field_41172.method_10223(soundId)
                if (soundEvent != null) {
                    for (otherPlayer in player.field_13995.method_3760().method_14571()) {
                        if (otherPlayer.method_5667() != player.method_5667()) {
                            otherPlayer.method_5783(soundEvent, 1.0f, 1.0f)
                        }
                    }
                }
            }
        }

        // Stay on result for 2 seconds, then return to idle
        Thread {
            try {
                // Waits off the server thread for two seconds so the result stays on screen before
                // the strip resets.
                Thread.sleep(2000)
                player.field_13995.execute {
                    // Skipped if within the two seconds the player has closed the crate, opened it
                    // again (a new session) or started the next spin, whose frames it would interrupt.
                    if (activeSessions[player.method_5667()] === session && !session.isSpinning) {
                        sendIdleState(player, session)
                    }
                }
            } catch (_: Exception) {}
        }.start()
    }

    fun openCrateScreen(player: class_3222, crateId: String) {
        val cm = PokeCrates.crateManager ?: return
        val db = PokeCrates.database ?: return
        val crate = cm.getCrate(crateId) ?: return

        // Check if already spinning
        if (cm.playersOpening.contains(player.method_5667())) return

        val keyCount = db.getKeys(player.method_5667(), crateId)

        // Track session
        val session = CrateSession(crateId = crateId)
        // Replaces any earlier session, which makes that session's pending frames and idle reset
        // stop at their identity checks.
        activeSessions[player.method_5667()] = session

        // Send pity info with the open screen payload
        val totalCrateSpins = db.getPityCount(player.method_5667(), crateId)
        // Floored at zero. With a threshold of 0 this shows 0, and a count already past the
        // threshold also shows 0.
        val spinsUntilPity = (crate.pityThreshold - totalCrateSpins).coerceAtLeast(0)

        CHANNEL.serverHandle(player).send(
            CratePackets.OpenCrateScreen(
                crateId = crateId,
                crateName = CrateManager.formatColors(crate.crateName),
                playerKeys = keyCount,
                rewardSummaryJson = gson.toJson(crate.rewardSummary.map { CrateManager.formatColors(it) }),
                totalCrateSpins = totalCrateSpins,
                spinsUntilPity = spinsUntilPity
            )
        )

        // The open payload carries no item strip, so the idle state is sent right after it.
        sendIdleState(player, session)
    }

    fun sendIdleState(player: class_3222, session: CrateSession) {
        val cm = PokeCrates.crateManager ?: return
        val db = PokeCrates.database ?: return
        val crate = cm.getCrate(session.crateId) ?: return

        val totalWeight = crate.prizes.sumOf { it.weight }
        val itemCount = 50

        val displayItems = (0 until itemCount).map {
            // If selectPrize returns null, the first prize is used; an empty prize list gives
            // empty display entries.
            val randomPrize = cm.selectPrize(crate) ?: crate.prizes.firstOrNull()
            randomPrize?.let { prizeToDisplayData(it, totalWeight, false) } ?: DisplayItemData()
        }

        val keyCount = db.getKeys(player.method_5667(), session.crateId)
        val totalCrateSpins = db.getPityCount(player.method_5667(), session.crateId)
        val spinsUntilPity = (crate.pityThreshold - totalCrateSpins).coerceAtLeast(0)

        CHANNEL.serverHandle(player).send(
            CratePackets.CrateStatePayload(
                crateId = session.crateId,
                crateName = CrateManager.formatColors(crate.crateName),
                playerKeys = keyCount,
                isSpinning = false,
                previewMode = false,
                previewPage = 0,
                previewTotalPages = 0,
                spinItemsJson = gson.toJson(displayItems),
                previewItemsJson = "[]",
                rewardSummaryJson = gson.toJson(crate.rewardSummary.map { CrateManager.formatColors(it) }),
                movingItemSound = "",
                totalCrateSpins = totalCrateSpins,
                spinsUntilPity = spinsUntilPity
            )
        )
    }

    private fun sendPreviewState(player: class_3222, session: CrateSession) {
        val cm = PokeCrates.crateManager ?: return
        val db = PokeCrates.database ?: return
        val crate = cm.getCrate(session.crateId) ?: return

        val totalWeight = crate.prizes.sumOf { it.weight }
        val itemsPerPage = 28
        // Ceiling division with at least one page. 60 prizes give (60 + 27) / 28 = 3 pages, and 0
        // prizes give 1.
        val totalPages = maxOf(1, (crate.prizes.size + itemsPerPage - 1) / itemsPerPage)

        // A requested page 7 with 3 pages becomes 2, and a negative page becomes 0.
        session.previewPage = session.previewPage.coerceIn(0, totalPages - 1)

        val pageItems = crate.prizes
            .drop(session.previewPage * itemsPerPage)
            .take(itemsPerPage)
            .map { prizeToDisplayData(it, totalWeight, true) }

        val keyCount = db.getKeys(player.method_5667(), session.crateId)
        val totalCrateSpins = db.getPityCount(player.method_5667(), session.crateId)
        val spinsUntilPity = (crate.pityThreshold - totalCrateSpins).coerceAtLeast(0)

        CHANNEL.serverHandle(player).send(
            CratePackets.CrateStatePayload(
                crateId = session.crateId,
                crateName = CrateManager.formatColors(crate.crateName),
                playerKeys = keyCount,
                isSpinning = false,
                previewMode = true,
                previewPage = session.previewPage,
                previewTotalPages = totalPages,
                spinItemsJson = "[]",
                previewItemsJson = gson.toJson(pageItems),
                rewardSummaryJson = gson.toJson(crate.rewardSummary.map { CrateManager.formatColors(it) }),
                movingItemSound = "",
                totalCrateSpins = totalCrateSpins,
                spinsUntilPity = spinsUntilPity
            )
        )
    }

    private fun prizeToDisplayData(prize: Prize, totalWeight: Double, showOdds: Boolean): DisplayItemData {
        val oddsStr = if (showOdds) {
            // The number of decimals grows as the share shrinks. Weight 5 of 200 gives 2.5, shown
            // as "2.5%". Weight 1 of 200 gives 0.5, shown as "0.50%". Weight 0.01 of 200 gives
            // 0.005, shown as "0.0050%".
            val pct = (prize.weight / totalWeight) * 100.0
            when {
                pct < 0.01 -> String.format("%.4f%%", pct)
                pct < 1.0 -> String.format("%.2f%%", pct)
                else -> String.format("%.1f%%", pct)
            }
        } else null

        // Odds are null unless showOdds is set, which only the preview does, so strip items carry
        // no odds.
        return DisplayItemData(
            material = prize.displayItem.material,
            displayName = CrateManager.formatColors(prize.displayItem.displayname),
            amount = prize.displayItem.amount,
            lore = prize.displayItem.lore.map { CrateManager.formatColors(it) },
            odds = oddsStr
        )
    }
}
