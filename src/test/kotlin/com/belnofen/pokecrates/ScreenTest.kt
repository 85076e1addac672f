/*
 * Drives the crate screen end to end through ConsoleHost. Four crates are linked to blocks in a
 * row, a block is used to open CrateOwoScreen, and buttons are pressed by their component ids. UI
 * reads go through ui, which lays out the root on the host's loop, and drawn, which flattens what
 * components draw into strings. Checks cover the idle reel, preview paging and odds text, item and
 * Pokemon model lookup, spending keys, pity awards and closing mid-spin; awards are seen through
 * the commands they run.
 */
package com.belnofen.pokecrates

import com.belnofen.pokecrates.screen.CrateOwoScreen
import com.belnofen.pokecrates.state.CrateClientState
import host.ConsoleHost
import io.wispforest.owo.ui.component.ButtonComponent
import io.wispforest.owo.ui.container.FlowLayout
import io.wispforest.owo.ui.core.Component
import io.wispforest.owo.ui.core.OwoUIDrawContext
import io.wispforest.owo.ui.core.ParentComponent
import java.nio.file.Path
import net.minecraft.class_310
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ScreenTest {
    @TempDir
    lateinit var dir: Path
    private lateinit var host: ConsoleHost
    /**
     * These are getters, not fields, because both the database and the player are new for each
     * game started in start().
     */
    private val db get() = PokeCrates.database!!
    private val steve get() = host.player.method_5667()
    /**
     * Records the commands the host's command manager ran; each award shows up as one entry, e.g.
     * "give Steve minecraft:diamond 1".
     */
    private val commandsRun get() = host.server.method_3734().vanillaCommandsRun

    // Seven prizes of one weight, so seven reel slots all alike is about one chance in 120,000.
    private val reelPrizes = listOf("diamond", "emerald", "gold_ingot", "iron_ingot", "coal", "redstone", "lapis_lazuli")
        .map { prize("minecraft:$it") }

    // 29 prizes, two preview pages. Weights total 20,000: 1 is 0.005%, 100 is 0.5%, 737 is 3.685%.
    private val pagePrizes = listOf(
        prize("minecraft:diamond_sword", 1.0, material = "minecraft:diamond_sword[enchantments={sharpness:5}]"),
        prize("othermod:gizmo", 100.0),
        prize("minecraft:emerald", 737.0, amount = 3),
    ) + (1..26).map { prize("minecraft:item_$it", 737.0) }

    /**
     * In the pity crate, dirt weighs 1e9 and the star 1e-9, so in practice the star comes only
     * from the pity rule. The mons crate's third model names a species that does not exist, so the
     * fallback check has a case.
     */
    @BeforeEach
    fun start() {
        // The floor of 50 ms between frames makes each spin about 2 s.
        host = startGame(dir, mapOf(
            "reel" to crate("reel", reelPrizes, """"animationInterval": 1, "pityThreshold": 3,"""),
            "pages" to crate("pages", pagePrizes),
            "pity" to crate("pity", listOf(prize("minecraft:dirt", 1e9), prize("minecraft:nether_star", 1e-9, pity = true)),
                """"animationInterval": 1, "pityThreshold": 2,"""),
            "mons" to crate("mons", listOf(
                """cobblemon:pokemon_model[species:\"cobblemon:pikachu\",aspects:[\"shiny\"]]""",
                """cobblemon:pokemon_model[species:\"cobblemon:bulbasaur\"]""",
                """cobblemon:pokemon_model[species:\"cobblemon:notamon\"]""",
            ).map { prize("cobblemon:poke_ball", material = it) }),
        ))
        // Each crate is linked at x equal to its index, y 64 and z 0, so the tests use the blocks
        // 0 to 3.
        listOf("reel", "pages", "pity", "mons").forEachIndexed { x, id -> host.command("/pokecrates set $id $x 64 0") }
    }

    @AfterEach
    fun stop() {
        // The screen is closed first, so any spin or session ends before the server stops.
        host.close()
        host.stop()
    }

    // Laid out first, as every frame is, so that sizes are known.
    private fun <T> ui(read: (ParentComponent) -> T): T = host.onLoop { read(host.root()!!.apply { layout(0, 0) }) }

    /**
     * The !! fails the test at once when no button has that id.
     */
    private fun button(root: ParentComponent, id: String) = root.childById(ButtonComponent::class.java, id)!!

    private fun press(id: String) = host.press(ui { button(it, id) })

    /** What the component and all below it draw, e.g. "item minecraft:diamond x1". */
    private fun drawn(component: Component): List<String> =
        OwoUIDrawContext().also { component.draw(it) }.drawn + ((component as? ParentComponent)?.children()?.flatMap(::drawn) ?: emptyList())

    /**
     * Only item draws are kept, one string per slot from left to right.
     */
    private fun reel(root: ParentComponent) = drawn(root.childById(FlowLayout::class.java, "spin-row")!!).filter { it.startsWith("item") }

    /**
     * The grid holds rows, and each row holds cells, so the cells are flattened one level.
     */
    private fun previewCells(root: ParentComponent) =
        root.childById(FlowLayout::class.java, "preview-grid")!!.children().flatMap { (it as ParentComponent).children() }

    /**
     * Reads the buttons inside the first child of spin-row; the paging test uses index 0 as back
     * and index 1 as forward.
     */
    private fun pageArrows(root: ParentComponent) =
        (root.childById(FlowLayout::class.java, "spin-row")!!.children()[0] as ParentComponent).children().filterIsInstance<ButtonComponent>()

    /**
     * The flag is read on the client loop, where the packet handlers write it.
     */
    private fun spinning() = host.onLoop { CrateClientState.isSpinning }

    @Test
    fun `using a linked block opens the crate screen with keys, spins, pity and an idle reel`() {
        host.command("/pokecrates give Steve reel 2")
        host.use(0, 64, 0)
        assertTrue(class_310.method_1551().field_1755 is CrateOwoScreen)
        // The tooltip shows 0 spins, the 2 keys just given, and the reel crate's pityThreshold of
        // 3 as spins left.
        assertEquals("§7Spins: §e0\n§7Keys: §b2\n§7Pity in: §d3 spins", ui { button(it, "spin-btn").state().tooltip.string })
        assertTrue(ui { button(it, "odds-btn").state().tooltip.string }.startsWith("§6§lReward Chances:"))
        assertEquals(7, ui(::reel).size)
        // The screen shows 7 slots, but the state holds 50 items.
        assertEquals(50, host.onLoop { CrateClientState.displayItems.size })
    }

    @Test
    fun `the idle reel moves on by one item every 16 ticks`() {
        host.use(0, 64, 0)
        val (before, after) = ui { root ->
            val before = reel(root)
            // The 16 ticks are called by hand inside one loop task, so no real ticks pass between
            // the two reads.
            repeat(16) { class_310.method_1551().field_1755!!.method_25393() }
            before to reel(root)
        }
        // After one step, every slot shows what the slot to its right showed before.
        assertEquals(before.drop(1), after.dropLast(1))
    }

    @Test
    fun `preview shows 28 prizes a page with their chance, pages forward and back, and goes back to the reel`() {
        host.use(1, 64, 0)
        press("preview-btn")
        ui { root ->
            assertEquals(28, previewCells(root).count { cell -> drawn(cell).any { it.startsWith("item") } })
            assertTrue(previewCells(root).first().state().tooltip.string.contains("§7Chance: §e"))
            assertTrue(drawn(root).contains("text §4§lPage 1 / 2"))
        }
        host.press(ui { pageArrows(it)[1] })
        ui { root ->
            assertEquals(listOf("item minecraft:item_26 x1"), drawn(root).filter { it.startsWith("item") })
            assertTrue(drawn(root).contains("text §4§lPage 2 / 2"))
        }
        host.press(ui { pageArrows(it)[0] })
        assertTrue(ui { drawn(it) }.contains("text §4§lPage 1 / 2"))
        // Pressing the spin button while the preview shows goes back to the reel and empties the
        // grid.
        press("spin-btn")
        ui { root ->
            assertEquals(7, reel(root).size)
            assertTrue(previewCells(root).isEmpty())
        }
    }

    @Test
    fun `odds show four decimals below 0,01 percent, two below 1 percent and one above`() {
        host.use(1, 64, 0)
        press("preview-btn")
        val chances = ui { root -> previewCells(root).take(3).map { it.state().tooltip.string.substringAfterLast("\n") } }
        // The chance is weight over 20,000: 1 gives 0.005%, shown as 0.0050%; 100 gives 0.5%,
        // shown as 0.50%; and 737 gives 3.685%, shown as 3.7%.
        assertEquals(listOf("§7Chance: §e0.0050%", "§7Chance: §e0.50%", "§7Chance: §e3.7%"), chances)
    }

    @Test
    fun `an item id with components shows its item, an unknown id shows paper`() {
        host.use(1, 64, 0)
        press("preview-btn")
        val cells = ui { root -> previewCells(root).take(3).map(::drawn) }
        // The sword id with components draws the base sword. The unknown othermod:gizmo draws
        // paper, and the emerald's amount of 3 adds a count draw.
        assertEquals(listOf("fill 29x29", "item minecraft:diamond_sword x1"), cells[0])
        assertEquals(listOf("fill 29x29", "item minecraft:paper x1"), cells[1])
        assertEquals(listOf("fill 29x29", "item minecraft:emerald x3", "count 3"), cells[2])
    }

    @Test
    fun `a spin spends a key and lands in the middle slot on the prize it awards, and without a key nothing spins`() {
        host.command("/pokecrates give Steve reel 1")
        host.use(0, 64, 0)
        press("spin-btn")
        // The award runs only when the animation ends, so this polls.
        eventually { commandsRun.isNotEmpty() }
        // The last frame stays on screen for two seconds before the idle reel returns.
        val middle = ui { reel(it)[3] }.split(" ")[1]
        // Index 3 is the middle of the 7 slots, and its item is the one given.
        assertEquals(listOf("give Steve $middle 1"), commandsRun)
        assertEquals(0, db.getKeys(steve, "reel"))
        eventually { !spinning() }
        press("spin-btn")
        // Half a second gives a keyless press time to start a spin, had it started one.
        Thread.sleep(500)
        assertFalse(spinning())
        assertEquals(1, commandsRun.size)
    }

    @Test
    fun `the spin that reaches the pity threshold awards a pity prize and resets the count`() {
        // The count starts at 1, so this spin reaches the threshold of 2.
        db.incrementPityCount(steve, "pity")
        host.command("/pokecrates give Steve pity 1")
        host.use(2, 64, 0)
        press("spin-btn")
        // The message comes last, after the award and the reset.
        eventually { host.player.chat.any { it.contains("PITY REWARD") } }
        assertEquals(listOf("give Steve minecraft:nether_star 1"), commandsRun)
        assertEquals(0, db.getPityCount(steve, "pity"))
    }

    @Test
    fun `closing the screen during a spin still awards the prize, once`() {
        host.command("/pokecrates give Steve reel 1")
        host.use(0, 64, 0)
        press("spin-btn")
        // Closing mid-spin awards the prize at once, without waiting for the animation.
        host.close()
        assertNull(class_310.method_1551().field_1755)
        assertEquals(1, commandsRun.size)
        assertTrue(host.player.chat.last().endsWith("Animation cancelled - prize awarded!"))
        // Three seconds outlasts a spin of about two, so a second award from the cancelled
        // animation would show here.
        Thread.sleep(3000)
        assertEquals(1, commandsRun.size)
    }

    @Test
    fun `a Pokemon model shows the Pokemon item, shiny when asked, and an unknown species the fallback`() {
        host.use(3, 64, 0)
        press("preview-btn")
        val items = ui { root -> drawn(root).filter { it.startsWith("item") } }
        // The species and the shiny aspect show in the drawn item; the unknown species falls back
        // to a player head.
        assertEquals(listOf("item cobblemon:pokemon_model{pikachu, shiny} x1", "item cobblemon:pokemon_model{bulbasaur} x1",
            "item minecraft:player_head x1"), items)
    }
}
