/*
 * Builds and drives a client-side crate screen whose layout comes from a UI model asset and whose
 * content is read from CrateClientState and redrawn on demand. build sizes the main panel for the
 * crate, wires the three buttons once, then calls refreshDisplay. refreshDisplay is also reached
 * through onStateUpdated, and it switches between a seven-slot spinner strip and a paged preview
 * grid. Button presses only send packets; the state that comes back is expected to arrive through
 * onStateUpdated. While idle, method_25393 rotates the spinner window, and closing sends a close
 * packet and clears the shared state.
 */
package com.belnofen.pokecrates.screen

import com.mojang.blaze3d.systems.RenderSystem
import com.belnofen.pokecrates.PokeCrates
import com.belnofen.pokecrates.network.CrateNetworking
import com.belnofen.pokecrates.network.CratePackets
import com.belnofen.pokecrates.network.DisplayItemData
import com.belnofen.pokecrates.state.CrateClientState

import io.wispforest.owo.ui.base.BaseUIModelScreen
import io.wispforest.owo.ui.component.ButtonComponent
import io.wispforest.owo.ui.component.Components
import io.wispforest.owo.ui.container.Containers
import io.wispforest.owo.ui.container.FlowLayout
import io.wispforest.owo.ui.container.StackLayout
import io.wispforest.owo.ui.core.Component
import io.wispforest.owo.ui.core.HorizontalAlignment
import io.wispforest.owo.ui.core.Positioning
import io.wispforest.owo.ui.core.Sizing
import io.wispforest.owo.ui.core.VerticalAlignment

import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.minecraft.class_1799
import net.minecraft.class_1802
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_7923

/**
 * Keeps one mutable UI state per open screen: the crate layout, the idle-scroll position, a
 * parsed-stack cache and the three button references that are reused on every refresh.
 */
@Environment(EnvType.CLIENT)
class CrateOwoScreen : BaseUIModelScreen<StackLayout>(
    StackLayout::class.java,
    BaseUIModelScreen.DataSource.asset(class_2960.method_60655("pokecrates", "crate_screen"))
) {
    companion object {
        private const val SPIN_TEX_W = 180; private const val SPIN_TEX_H = 181
        private const val PREVIEW_TEX_W = 209; private const val PREVIEW_TEX_H = 61
        private const val ODDS_TEX_W = 213; private const val ODDS_TEX_H = 62
        private const val BAR_TEX_W = 454; private const val BAR_TEX_H = 116
        private const val DRAW_W = 204; private const val DRAW_H = 52
        /**
         * VISIBLE_SLOTS drives both the spinner window length and the preview grid column count;
         * slot 3 of 7 is treated as the centre throughout.
         */
        private const val VISIBLE_SLOTS = 7; private const val SLOT_GAP = 2
        private const val PREVIEW_CELL = 29; private const val IDLE_SCROLL_TICKS = 16

        private val BG_TEXTURE: class_2960 = class_2960.method_60655("pokecrates", "textures/gui/crate_background.png")
        private val SPINNER_BAR_TEXTURE: class_2960 = class_2960.method_60655("pokecrates", "textures/gui/spinner_bar.png")
        private val SPIN_BUTTON_TEXTURE: class_2960 = class_2960.method_60655("pokecrates", "textures/gui/spin_button.png")
        private val PREVIEW_BUTTON_TEXTURE: class_2960 = class_2960.method_60655("pokecrates", "textures/gui/preview_button.png")
        private val ODDS_BUTTON_TEXTURE: class_2960 = class_2960.method_60655("pokecrates", "textures/gui/odds_button.png")

        /**
         * Keys are compared after lowercasing the crate id, so "PokeCrate" matches "pokecrate";
         * ids not listed here get the 550x550 default built in getLayoutForCrate.
         */
        private val CRATE_LAYOUTS: Map<String, CrateLayout> = mapOf(
            "pokecrate" to CrateLayout(550, 550,
                class_2960.method_60655("pokecrates", "textures/gui/pokecrate_background.png"),
                class_2960.method_60655("pokecrates", "textures/gui/pokecrate_spinner_bar.png")),
            "megastonecrate" to CrateLayout(465, 286,
                class_2960.method_60655("pokecrates", "textures/gui/megastonecrate_background.png"),
                class_2960.method_60655("pokecrates", "textures/gui/megastonecrate_spinner_bar.png")),
            "eventcrate" to CrateLayout(525, 350,
                class_2960.method_60655("pokecrates", "textures/gui/eventcrate_background.png"),
                class_2960.method_60655("pokecrates", "textures/gui/eventcrate_spinner_bar.png"))
        )

        /**
         * Indexed by distance from the centre slot, 0 to 3; with 7 slots the distance never
         * exceeds 3, so the last() fallbacks are not reached.
         */
        private val ITEM_SCALES: FloatArray = floatArrayOf(1.35f, 1.25f, 1.15f, 1.05f)
        /**
         * Horizontal distance in pixels from the centre at scale 1, for example slot 0 sits 81 px
         * left of centre and slot 5 sits 54 px right.
         */
        private val POSITION_OFFSETS: FloatArray = floatArrayOf(0f, 27f, 54f, 81f)

        private fun getLayoutForCrate(crateId: String): CrateLayout {
            return CRATE_LAYOUTS.getOrDefault(crateId.lowercase(), CrateLayout(550, 550, BG_TEXTURE, SPINNER_BAR_TEXTURE))
        }

        @Environment(EnvType.CLIENT)
        private data class CrateLayout(val width: Int, val height: Int, val texture: class_2960, val spinnerBar: class_2960)
    }

    private var idleOffset = 0
    private var idleTickCounter = 0
    /**
     * Starts as the default layout because "" is not a key; build replaces it before
     * drawSpinnerBar can read it.
     */
    private var currentLayout: CrateLayout = getLayoutForCrate("")
    /**
     * Keyed by "material#amount"; failed parses are stored too, since their fallback stack is what
     * parseItemStackUncached returns.
     */
    private val itemStackCache = mutableMapOf<String, class_1799>()

    /**
     * Filled once in build and re-parented into "button-row" by every refreshDisplay, so the same
     * instances keep their renderers and press handlers.
     */
    private var previewBtn: ButtonComponent? = null
    private var spinBtn: ButtonComponent? = null
    private var oddsBtn: ButtonComponent? = null

    /**
     * Runs when the UI model is applied; all lookups by id return null when the asset lacks that
     * id, and every later use is null-guarded.
     */
    override fun build(root: StackLayout) {
        val crate = root.childById(FlowLayout::class.java, "main-panel")
        currentLayout = getLayoutForCrate(CrateClientState.crateId)
        crate?.horizontalSizing(Sizing.fixed(currentLayout.width))
        crate?.verticalSizing(Sizing.fixed(currentLayout.height))

        val bgTex = currentLayout.texture

        // The surface closure captures bgTex, so the background stays fixed to the layout chosen
        // here even if currentLayout changes later.
        crate?.surface { ctx, comp ->
            ctx.method_25290(bgTex, comp.x(), comp.y(), 0f, 0f, comp.width(), comp.height(), comp.width(), comp.height())
        }

        previewBtn = root.childById(ButtonComponent::class.java, "preview-btn")
        spinBtn = root.childById(ButtonComponent::class.java, "spin-btn")
        oddsBtn = root.childById(ButtonComponent::class.java, "odds-btn")

        spinBtn?.renderer { ctx, btn, _ ->
            val isHovered = btn.method_49606()
            // The brighter shader colour must be reset after the draw, or later draws in the frame
            // would keep the tint.
            if (isHovered) RenderSystem.setShaderColor(1.2f, 1.2f, 1.2f, 1.0f)
            ctx.method_25293(SPIN_BUTTON_TEXTURE, btn.x(), btn.y(), btn.width(), btn.height(), 0f, 0f, SPIN_TEX_W, SPIN_TEX_H, SPIN_TEX_W, SPIN_TEX_H)
            if (isHovered) RenderSystem.setShaderColor(1f, 1f, 1f, 1f)
        }
        spinBtn?.method_25355(class_2561.method_43470(""))
        // One button serves two roles: while the preview is shown it sends PreviewBackRequest,
        // otherwise it requests a spin.
        spinBtn?.onPress {
            if (CrateClientState.showingPreview) {
                CrateNetworking.CHANNEL.clientHandle().send(CratePackets.PreviewBackRequest(CrateClientState.crateId))
            } else if (!CrateClientState.isSpinning && CrateClientState.keyCount > 0) {
                CrateNetworking.CHANNEL.clientHandle().send(CratePackets.SpinRequest(CrateClientState.crateId))
            }
        }

        previewBtn?.renderer { ctx, btn, _ ->
            val isHovered = btn.method_49606()
            if (isHovered) RenderSystem.setShaderColor(1.2f, 1.2f, 1.2f, 1.0f)
            ctx.method_25293(PREVIEW_BUTTON_TEXTURE, btn.x(), btn.y(), btn.width(), btn.height(), 0f, 0f, PREVIEW_TEX_W, PREVIEW_TEX_H, PREVIEW_TEX_W, PREVIEW_TEX_H)
            if (isHovered) RenderSystem.setShaderColor(1f, 1f, 1f, 1f)
        }
        previewBtn?.method_25355(class_2561.method_43470(""))
        // Ignored during a spin and while already previewing.
        previewBtn?.onPress {
            if (!CrateClientState.isSpinning && !CrateClientState.showingPreview)
                CrateNetworking.CHANNEL.clientHandle().send(CratePackets.PreviewRequest(CrateClientState.crateId))
        }

        oddsBtn?.renderer { ctx, btn, _ ->
            val isHovered = btn.method_49606()
            if (isHovered) RenderSystem.setShaderColor(1.2f, 1.2f, 1.2f, 1.0f)
            ctx.method_25293(ODDS_BUTTON_TEXTURE, btn.x(), btn.y(), btn.width(), btn.height(), 0f, 0f, ODDS_TEX_W, ODDS_TEX_H, ODDS_TEX_W, ODDS_TEX_H)
            if (isHovered) RenderSystem.setShaderColor(1f, 1f, 1f, 1f)
        }
        oddsBtn?.method_25355(class_2561.method_43470(""))
        // The odds tooltip is set only here, from rewardSummary at build time; refreshDisplay does
        // not update it.
        oddsBtn?.tooltip(class_2561.method_43470(CrateClientState.rewardSummary.joinToString("\n")))

        refreshDisplay(root)
    }

    /**
     * Does nothing when uiAdapter or its root is null, so a call before build has set up the UI is
     * harmless.
     */
    fun onStateUpdated() {
        val root = uiAdapter?.rootComponent ?: return
        refreshDisplay(root)
    }

    /**
     * Rebuilds the button row in a mode-specific order, then delegates the content area to
     * showSpinMode or showPreviewMode, each of which clears what the other drew.
     */
    private fun refreshDisplay(root: StackLayout) {
        val buttonRow = root.childById(FlowLayout::class.java, "button-row")
        buttonRow?.clearChildren()

        if (CrateClientState.showingPreview) {
            // In preview mode the spin button acts as "back", so its stats tooltip is replaced
            // with an empty one; the preview button is left out of the row.
            spinBtn?.let { it.tooltip(class_2561.method_43473()); buttonRow?.child(it) }
            oddsBtn?.let { buttonRow?.child(it) }
            showPreviewMode(root)
        } else {
            previewBtn?.let { buttonRow?.child(it) }
            // Tooltip example: totalSpins 12, keyCount 3, spinsUntilPity 5 gives three lines
            // "Spins: 12", "Keys: 3", "Pity in: 5 spins"; pity 1 shows "THIS SPIN!", and 0 or less
            // adds no pity line.
            spinBtn?.let { btn ->
                var result = "§7Spins: §e" + CrateClientState.totalSpins + "\n§7Keys: §b" + CrateClientState.keyCount
                if (CrateClientState.spinsUntilPity > 0) {
                    val pityText = if (CrateClientState.spinsUntilPity == 1) "§7Pity: §d§lTHIS SPIN!" else "§7Pity in: §d" + CrateClientState.spinsUntilPity + " spins"
                    result += "\n$pityText"
                }
                btn.tooltip(class_2561.method_43470(result))
                buttonRow?.child(btn)
            }
            oddsBtn?.let { buttonRow?.child(it) }
            showSpinMode(root)
        }
    }

    /**
     * Recreates the spinner widget from scratch on each call, which is how idle scrolling and
     * state updates reach the screen.
     */
    private fun showSpinMode(root: StackLayout) {
        val spinRow = root.childById(FlowLayout::class.java, "spin-row")
        val previewGrid = root.childById(FlowLayout::class.java, "preview-grid")
        spinRow?.clearChildren()
        previewGrid?.clearChildren()

        // During a spin the first seven display items are shown unrotated and the idle counters
        // are reset; when idle, the window wraps around, e.g. size 10 and offset 8 gives indices
        // 8,9,0,1,2,3,4.
        val items = if (CrateClientState.isSpinning) {
            idleOffset = 0; idleTickCounter = 0
            CrateClientState.displayItems.take(VISIBLE_SLOTS)
        } else {
            val source = CrateClientState.displayItems
            // With fewer than seven items the modulo repeats entries, e.g. 3 items give
            // 0,1,2,0,1,2,0; an empty list shows a bare bar.
            if (source.isNotEmpty()) {
                (0 until VISIBLE_SLOTS).map { i -> source[(idleOffset + i) % source.size] }
            } else emptyList()
        }

        // The surface closure draws this list, so what it shows changes only when showSpinMode
        // builds a new widget.
        val finalItems = items.toList()
        val spinnerWidget = Containers.stack(Sizing.fixed(DRAW_W), Sizing.fixed(DRAW_H))

        spinnerWidget.surface { ctx, comp ->
            drawSpinnerBar(ctx, comp, finalItems)
        }

        val centerX = DRAW_W / 2f
        val centerY = DRAW_H / 2f + 1f
        // scaleFactor is 1 because the widget is fixed at DRAW_W; drawSpinnerBar computes the same
        // value from comp.width().
        val scaleFactor = DRAW_W / 204f
        val finalCenterX = centerX * scaleFactor
        val centerSlot = 3

        // Hit boxes use the same centre, scale and offset tables as drawSpinnerBar so each tooltip
        // sits over its drawn icon.
        finalItems.take(VISIBLE_SLOTS).forEachIndexed { idx, item ->
            val distFromCenter = kotlin.math.abs(idx - centerSlot)
            val scale = if (distFromCenter < ITEM_SCALES.size) ITEM_SCALES[distFromCenter] else ITEM_SCALES.last()
            val itemSize = (16 * scale * scaleFactor).toInt()
            val offsetFromCenter = if (idx < centerSlot) -1 else if (idx > centerSlot) 1 else 0
            val positionOffset = (if (distFromCenter < POSITION_OFFSETS.size) POSITION_OFFSETS[distFromCenter] else POSITION_OFFSETS.last()) * scaleFactor
            // Worked example: centre slot 3 has scale 1.35, itemSize (16*1.35).toInt()=21,
            // x=(102-10.5).toInt()=91, y=(27-10.5).toInt()=16; slot 0 has size 16 and
            // x=(102-81-8)=13.
            val x = (finalCenterX + offsetFromCenter * positionOffset - itemSize / 2f).toInt()
            val y = (centerY - itemSize / 2f).toInt()

            val tooltipLines = mutableListOf(item.displayName)
            item.lore.forEach { tooltipLines.add(it) }

            // Invisible hit box over the drawn item that carries its tooltip
            Containers.stack(Sizing.fixed(itemSize), Sizing.fixed(itemSize))
                .tooltip(class_2561.method_43470(tooltipLines.joinToString("\n")))
                .positioning(Positioning.absolute(x, y))
                .let { spinnerWidget.child(it) }
        }

        spinRow?.horizontalAlignment(HorizontalAlignment.CENTER)
        spinRow?.child(spinnerWidget)
    }

    /**
     * Called from the spinner surface on every draw, so parsing goes through the cache rather than
     * parseItemStackUncached directly.
     */
    private fun drawSpinnerBar(ctx: class_332, comp: Component, items: List<DisplayItemData>) {
        val centerX = comp.x() + comp.width() / 2f
        val centerY = comp.y() + comp.height() / 2f
        val matrices = ctx.method_51448()

        ctx.method_25293(currentLayout.spinnerBar, comp.x(), comp.y(), comp.width(), comp.height(), 0f, 0f, BAR_TEX_W, BAR_TEX_H, BAR_TEX_W, BAR_TEX_H)

        // comp.width() is DRAW_W here, giving 204/204f = 1.
        val scaleFactor = comp.width() / 204f
        val centerSlot = 3

        items.take(VISIBLE_SLOTS).forEachIndexed { idx, item ->
            val stack = parseItemStack(item.material, item.amount)
            val distFromCenter = kotlin.math.abs(idx - centerSlot)
            val direction = if (idx < centerSlot) -1f else if (idx > centerSlot) 1f else 0f
            val positionOffset = (if (distFromCenter < POSITION_OFFSETS.size) POSITION_OFFSETS[distFromCenter] else POSITION_OFFSETS.last()) * scaleFactor
            val x = centerX + direction * positionOffset
            // The 1-pixel drop matches the "+ 1f" in showSpinMode's centreY so icons and hit boxes
            // line up.
            val y = centerY + 1f * scaleFactor

            // Each item gets its own push/pop pair so the translate and scale do not carry over to
            // the next slot.
            matrices.method_22903()
            val itemScale = (if (distFromCenter < ITEM_SCALES.size) ITEM_SCALES[distFromCenter] else ITEM_SCALES.last()) * scaleFactor
            matrices.method_46416(x, y, 100f)
            matrices.method_22905(itemScale, itemScale, 1f)
            // Drawing at -8,-8 after translating to the slot centre centres a 16-pixel icon on
            // that point before scaling applies.
            ctx.method_51427(stack, -8, -8)
            if (stack.method_7947() > 1) ctx.method_51431(class_310.method_1551().field_1772, stack, -8, -8)
            matrices.method_22909()
        }
    }

    /**
     * Page arrows go into "spin-row" above a fixed 4-row by 7-column grid in "preview-grid".
     */
    private fun showPreviewMode(root: StackLayout) {
        val spinRow = root.childById(FlowLayout::class.java, "spin-row")
        val previewGrid = root.childById(FlowLayout::class.java, "preview-grid")
        spinRow?.clearChildren()
        previewGrid?.clearChildren()

        val navRow = Containers.horizontalFlow(Sizing.content(), Sizing.content())
        navRow.gap(12)
        navRow.horizontalAlignment(HorizontalAlignment.CENTER)
        navRow.verticalAlignment(VerticalAlignment.CENTER)

        val RED = 0xFFCC0000.toInt()
        val RED_HOVER = 0xFFFF4444.toInt()

        // The click handler re-reads previewPage at press time, while canGoBack below is fixed
        // when this mode is built.
        val leftArrow = Components.button(class_2561.method_43470("")) { _ ->
            if (CrateClientState.previewPage > 0)
                CrateNetworking.CHANNEL.clientHandle().send(CratePackets.PreviewPageRequest(CrateClientState.crateId, CrateClientState.previewPage - 1))
        }
        leftArrow.sizing(Sizing.fixed(32), Sizing.fixed(20))
        // On the first page the arrow still takes space and clicks but draws nothing and has no
        // tooltip.
        val canGoBack = CrateClientState.previewPage > 0
        leftArrow.renderer { ctx, btn, _ ->
            if (!canGoBack) return@renderer
            val color = if (btn.method_49606()) RED_HOVER else RED
            val client = class_310.method_1551()
            val matrices = ctx.method_51448()
            matrices.method_22903()
            matrices.method_22905(2f, 2f, 1f)
            // Coordinates are halved because the matrix was scaled by 2, so the glyph lands at the
            // button's horizontal centre, offset (height-8)/2 down.
            ctx.method_27534(client.field_1772, class_2561.method_43470("◄").method_27694 { it.method_10982(true) }, (btn.x() + btn.width() / 2) / 2, (btn.y() + (btn.height() - 8) / 2) / 2, color)
            matrices.method_22909()
        }
        if (canGoBack) leftArrow.tooltip(class_2561.method_43470("§7Previous Page"))
        navRow.child(leftArrow)

        // previewPage is zero-based, so page 0 of 3 reads "Page 1 / 3".
        navRow.child(Components.label(class_2561.method_43470("§4§lPage " + (CrateClientState.previewPage + 1) + " / " + CrateClientState.previewTotalPages)))

        val rightArrow = Components.button(class_2561.method_43470("")) { _ ->
            if (CrateClientState.previewPage < CrateClientState.previewTotalPages - 1)
                CrateNetworking.CHANNEL.clientHandle().send(CratePackets.PreviewPageRequest(CrateClientState.crateId, CrateClientState.previewPage + 1))
        }
        rightArrow.sizing(Sizing.fixed(32), Sizing.fixed(20))
        // With previewTotalPages 3, forward is allowed on pages 0 and 1 only.
        val canGoFwd = CrateClientState.previewPage < CrateClientState.previewTotalPages - 1
        rightArrow.renderer { ctx, btn, _ ->
            if (!canGoFwd) return@renderer
            val color = if (btn.method_49606()) RED_HOVER else RED
            val client = class_310.method_1551()
            val matrices = ctx.method_51448()
            matrices.method_22903()
            matrices.method_22905(2f, 2f, 1f)
            ctx.method_27534(client.field_1772, class_2561.method_43470("►").method_27694 { it.method_10982(true) }, (btn.x() + btn.width() / 2) / 2, (btn.y() + (btn.height() - 8) / 2) / 2, color)
            matrices.method_22909()
        }
        if (canGoFwd) rightArrow.tooltip(class_2561.method_43470("§7Next Page"))
        navRow.child(rightArrow)

        spinRow?.child(navRow)

        // Only the first 28 items (4x7) are placed; the rest of the slots are filled with empty
        // cells.
        val items = CrateClientState.previewItems
        val cols = VISIBLE_SLOTS
        var itemIndex = 0

        // Example: 10 items give row 0 full, row 1 with 3 items and 4 empty cells, rows 2 and 3
        // all empty.
        for (row in 0 until 4) {
            val rowFlow = Containers.horizontalFlow(Sizing.content(), Sizing.content())
            rowFlow.gap(SLOT_GAP)
            rowFlow.horizontalAlignment(HorizontalAlignment.CENTER)
            for (col in 0 until cols) {
                if (itemIndex < items.size) {
                    rowFlow.child(createPreviewCell(items[itemIndex]))
                    itemIndex++
                } else {
                    rowFlow.child(createEmptyPreviewCell())
                }
            }
            previewGrid?.child(rowFlow)
        }
    }

    /**
     * Tooltip lists name, then lore, then a blank line and a chance line only when odds is
     * non-null.
     */
    private fun createPreviewCell(item: DisplayItemData): StackLayout {
        val stack = parseItemStack(item.material, item.amount)
        val tooltipLines = mutableListOf(item.displayName)
        item.lore.forEach { tooltipLines.add(it) }
        item.odds?.let {
            tooltipLines.add("")
            tooltipLines.add("§7Chance: §e$it")
        }

        // The surface draws a translucent square and the icon at 0.85 scale centred in the
        // 29-pixel cell.
        return Containers.stack(Sizing.fixed(PREVIEW_CELL), Sizing.fixed(PREVIEW_CELL))
            .apply {
                tooltip(class_2561.method_43470(tooltipLines.joinToString("\n")))
                surface { ctx, comp ->
                    ctx.method_25294(comp.x(), comp.y(), comp.x() + comp.width(), comp.y() + comp.height(), 0xAA222222.toInt())
                    val matrices = ctx.method_51448()
                    matrices.method_22903()
                    matrices.method_46416(comp.x() + comp.width() / 2f, comp.y() + comp.height() / 2f, 0f)
                    matrices.method_22905(0.85f, 0.85f, 1f)
                    ctx.method_51427(stack, -8, -8)
                    if (stack.method_7947() > 1) ctx.method_51431(class_310.method_1551().field_1772, stack, -8, -8)
                    matrices.method_22909()
                }
            }
    }

    /**
     * Keeps the grid shape stable on short pages by matching filled cells in size and background.
     */
    private fun createEmptyPreviewCell(): StackLayout {
        return Containers.stack(Sizing.fixed(PREVIEW_CELL), Sizing.fixed(PREVIEW_CELL))
            .apply {
                surface { ctx, comp ->
                    ctx.method_25294(comp.x(), comp.y(), comp.x() + comp.width(), comp.y() + comp.height(), 0xAA222222.toInt())
                }
            }
    }

    /**
     * Example key "cobblemon:poke_ball#3"; the cached stack itself is never handed out,
     * method_7972 is applied on both paths.
     */
    private fun parseItemStack(material: String, amount: Int): class_1799 {
        val key = "$material#$amount"
        itemStackCache[key]?.let { return it.method_7972() }
        return parseItemStackUncached(material, amount).also { itemStackCache[key] = it }.method_7972()
    }

    /**
     * Three input shapes: pokemon model strings, ids with a bracketed suffix, and plain ids; every
     * failure ends in a class_1802.field_8407 stack.
     */
    private fun parseItemStackUncached(material: String, amount: Int): class_1799 {
        return try {
            if (material.startsWith("cobblemon:pokemon_model")) {
                parsePokemonModel(material, amount)
            } else if (material.contains("[") && material.contains("]")) {
                val id = material.substringBefore("[")
                val item = class_7923.field_41178.method_10223(class_2960.method_60654(id))
                // A lookup that yields class_1802.field_8162 is treated as unknown and replaced by
                // class_1802.field_8407.
                if (item == class_1802.field_8162) class_1799(class_1802.field_8407)
                else class_1799(item, amount.coerceIn(1, 64))
            } else {
                val item = class_7923.field_41178.method_10223(class_2960.method_60654(material))
                if (item == class_1802.field_8162) class_1799(class_1802.field_8407)
                else class_1799(item, amount.coerceIn(1, 64))
            }
        } catch (e: Exception) {
            PokeCrates.LOGGER.debug("Failed to parse item: $material - ${e.message}")
            class_1799(class_1802.field_8407)
        }
    }

    /**
     * Works without a compile-time Cobblemon dependency; if its classes are missing, Class.forName
     * throws and the fallback item is returned.
     */
    private fun parsePokemonModel(material: String, amount: Int): class_1799 {
        return try {
            // Accepts species:"x" with or without backslash-escaped quotes; a missing species
            // becomes "cobblemon:missingno" and then "missingno" after the namespace is cut.
            val speciesId = Regex("species:\\\\?\"([^\"\\\\]+)\\\\?\"").find(material)?.groupValues?.get(1) ?: "cobblemon:missingno"
            val speciesName = if (speciesId.contains(":")) speciesId.substringAfter(":") else speciesId
            val aspectsRaw = Regex("aspects:\\[([^\\]]*)\\]").find(material)?.groupValues?.get(1) ?: ""
            // Example: aspects:[\"shiny\", female] yields ["shiny","female"], so isShiny is true.
            val aspects = aspectsRaw.split(",").map { it.trim().replace("\\\"", "").replace("\"", "") }.filter { it.isNotEmpty() }
            val isShiny = "shiny" in aspects

            // Cobblemon types are looked up reflectively
            val pokemonSpeciesClass = Class.forName("com.cobblemon.mod.common.api.pokemon.PokemonSpecies")
            // Uses the Kotlin object instance when available and falls back to the static INSTANCE
            // field.
            val pokemonSpeciesInstance = pokemonSpeciesClass.kotlin.objectInstance ?: pokemonSpeciesClass.getField("INSTANCE").get(null)
            val getByNameMethod = pokemonSpeciesClass.getMethod("getByName", String::class.java)
            // A null species ends parsing with the fallback item rather than an exception.
            val species = getByNameMethod.invoke(pokemonSpeciesInstance, speciesName) ?: return createFallbackItem()

            val createMethod = species.javaClass.getMethod("create", Int::class.javaPrimitiveType)
            val pokemon = createMethod.invoke(species, 1)

            if (isShiny) {
                pokemon.javaClass.getMethod("setShiny", Boolean::class.javaPrimitiveType).invoke(pokemon, true)
            }

            val pokemonItemClass = Class.forName("com.cobblemon.mod.common.item.PokemonItem")
            val companion = pokemonItemClass.getField("Companion").get(null)
            // Tries every "from" overload whose first parameter accepts the pokemon object; the
            // JVM gives no fixed order for getMethods, so with several matches the first that
            // returns a class_1799 wins.
            companion.javaClass.methods.filter { it.name == "from" }.forEach { method ->
                val pType = method.parameterTypes
                if (pType.isNotEmpty() && pType[0].isAssignableFrom(pokemon.javaClass)) {
                    val args = arrayOfNulls<Any>(method.parameterCount)
                    args[0] = pokemon
                    // Only the first two arguments are filled; any further parameters are passed
                    // as null.
                    if (method.parameterCount > 1) args[1] = amount.coerceIn(1, 64)
                    val result = method.invoke(companion, *args)
                    if (result is class_1799) return result
                }
            }
            // Reached when no overload returned a class_1799.
            createFallbackItem()
        } catch (e: Exception) {
            PokeCrates.LOGGER.debug("Pokemon model parsing failed: ${e.message}")
            createFallbackItem()
        }
    }

    /**
     * Prefers cobblemon:pokemon_egg, falling back to class_1802.field_8575 when that id resolves
     * to class_1802.field_8162.
     */
    private fun createFallbackItem(): class_1799 {
        return class_7923.field_41178.method_10223(class_2960.method_60655("cobblemon", "pokemon_egg")).takeIf { it != class_1802.field_8162 }?.let { class_1799(it) } ?: class_1799(class_1802.field_8575)
    }

    /**
     * Advances the idle spinner by one item every IDLE_SCROLL_TICKS calls, but only when there are
     * more items than visible slots.
     */
    override fun method_25393() {
        super.method_25393()
        // Resets the counter in every skipped case so scrolling restarts a full 16 calls after
        // leaving a spin or preview.
        if (CrateClientState.isSpinning || CrateClientState.showingPreview || CrateClientState.displayItems.size <= VISIBLE_SLOTS) {
            idleTickCounter = 0; return
        }
        // Example: with 10 items, offset steps 0,1,...,9 and then wraps to 0.
        if (++idleTickCounter >= IDLE_SCROLL_TICKS) {
            idleTickCounter = 0
            idleOffset = (idleOffset + 1) % CrateClientState.displayItems.size
            // Immediate refresh when offset changes
            uiAdapter?.rootComponent?.let { showSpinMode(it) }
        }
    }

    /**
     * Sends the close packet and clears the shared client state before the base close runs, so the
     * state does not carry over to the next crate screen.
     */
    override fun method_25419() {
        CrateNetworking.CHANNEL.clientHandle().send(CratePackets.CloseRequest())
        CrateClientState.clear()
        super.method_25419()
    }
}
