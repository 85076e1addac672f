/*
 * Builds the /pokecrates command tree with Brigadier and runs each subcommand against
 * PokeCrates.crateManager and PokeCrates.database, which exist only while a server runs. Handlers
 * get what they need through knownCrate and database; when something is missing, these tell the
 * sender and yield null, and the handler returns 0. reply and fail add the chat tag and return 1
 * or 0 as the command's result. Crate ids are lowercased by knownCrate before they reach the
 * database, and worldId gives the world key that links are stored and looked up by.
 */
package com.belnofen.pokecrates.command

import com.belnofen.pokecrates.PokeCrates
import com.belnofen.pokecrates.database.DatabaseManager
import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.IntegerArgumentType
import com.mojang.brigadier.arguments.StringArgumentType
import com.mojang.brigadier.context.CommandContext
import java.util.function.Predicate
import net.minecraft.class_1937
import net.minecraft.class_2168
import net.minecraft.class_2170
import net.minecraft.class_2186
import net.minecraft.class_2262
import net.minecraft.class_2338
import net.minecraft.class_2561

/**
 * /pokecrates. reload, give, set, remove and list are for operators (permission level 2); keys is
 * for every player and shows their own keys.
 */
object PokeCratesCommand {

    /**
     * Uses section-sign colour codes: a yellow tag, then gray text. fail builds the same tag with
     * red text instead.
     */
    private const val PREFIX = "§e[PokéCrates] §7"

    fun register(dispatcher: CommandDispatcher<class_2168>) {
        // A source that fails this predicate cannot parse the guarded branches at all, so they
        // report as an unknown command rather than as a denial.
        val admin = Predicate<class_2168> { it.method_9259(2) }
        dispatcher.register(
            class_2170.method_9247("pokecrates")
                .then(class_2170.method_9247("reload").requires(admin).executes { reload(it.source) })
                .then(class_2170.method_9247("give").requires(admin)
                    .then(class_2170.method_9244("player", class_2186.method_9305())
                        .then(class_2170.method_9244("crate", StringArgumentType.word())
                            .then(class_2170.method_9244("amount", IntegerArgumentType.integer()).executes { give(it) }))))
                .then(class_2170.method_9247("keys").executes { keys(it.source) })
                .then(class_2170.method_9247("set").requires(admin)
                    .then(class_2170.method_9244("crate", StringArgumentType.word())
                        .then(class_2170.method_9244("pos", class_2262.method_9698()).executes { set(it) })))
                .then(class_2170.method_9247("remove").requires(admin)
                    .then(class_2170.method_9244("pos", class_2262.method_9698()).executes { remove(it) }))
                .then(class_2170.method_9247("list").requires(admin).executes { list(it.source) })
        )
    }

    private fun reload(source: class_2168): Int {
        val cm = PokeCrates.crateManager ?: return fail(source, "Crates are not loaded.")
        cm.loadAll()
        // The size is read after loadAll, so it counts the crates loaded now, dropped files
        // excluded.
        return reply(source, "Reloaded ${cm.crates.size} crates.")
    }

    private fun give(context: CommandContext<class_2168>): Int {
        // An unknown player name throws here, and the command manager shows its error.
        val target = class_2186.method_9315(context, "player")
        // The crate is checked before the database, so an unknown crate is reported even when the
        // database is disabled.
        val crateId = knownCrate(context) ?: return 0
        val db = database(context.source) ?: return 0
        // Any integer is accepted here, including zero and negatives, and goes unchanged to
        // addKeys, whose returned total the reply shows.
        val amount = IntegerArgumentType.getInteger(context, "amount")
        val total = db.addKeys(target.method_5667(), crateId, amount)
        return reply(context.source, "Gave $amount $crateId key(s) to ${target.method_5477().string}, who now has $total.")
    }

    private fun keys(source: class_2168): Int {
        val player = source.method_9207()
        val db = database(source) ?: return 0
        val keys = db.getAllKeys(player.method_5667())
        if (keys.isEmpty()) return reply(source, "You have no crate keys.")
        // Each entry prints as id: count, joined by commas, e.g. "sample: 3".
        return reply(source, "Your keys: " + keys.entries.joinToString(", ") { "${it.key}: ${it.value}" })
    }

    private fun set(context: CommandContext<class_2168>): Int {
        val crateId = knownCrate(context) ?: return 0
        val db = database(context.source) ?: return 0
        val pos = class_2262.method_48299(context, "pos")
        // The link goes into the world the command runs in; the command has no world argument.
        val world = worldId(context.source.method_9225())
        db.setCrateLocation(world, pos, crateId)
        return reply(context.source, "Linked $crateId to ${describe(pos)} in $world.")
    }

    private fun remove(context: CommandContext<class_2168>): Int {
        val db = database(context.source) ?: return 0
        val pos = class_2262.method_48299(context, "pos")
        val world = worldId(context.source.method_9225())
        // removeCrateLocation yields false when no link existed at that block, and that becomes
        // the error.
        if (!db.removeCrateLocation(world, pos)) return fail(context.source, "No crate is linked at ${describe(pos)} in $world.")
        return reply(context.source, "Unlinked the crate at ${describe(pos)} in $world.")
    }

    private fun list(source: class_2168): Int {
        val db = database(source) ?: return 0
        val locations = db.getAllCrateLocations()
        if (locations.isEmpty()) return reply(source, "No crate blocks are linked.")
        reply(source, "Linked crate blocks:")
        for (location in locations) reply(source, "${location.crateId} at ${describe(location.pos)} in ${location.world}")
        // The result is the number of links rather than 1, and each link goes out as its own chat
        // line.
        return locations.size
    }

    /**
     * Returns the crate argument lowercased, the form crates and keys are stored under, or null
     * after telling the sender which crates exist.
     */
    private fun knownCrate(context: CommandContext<class_2168>): String? {
        val crateId = StringArgumentType.getString(context, "crate")
        val cm = PokeCrates.crateManager
        if (cm?.getCrate(crateId) != null) return crateId.lowercase()
        // Ids are joined with ", ", e.g. "Known crates: sample"; with no crate manager, the
        // template prints null.
        fail(context.source, "Unknown crate: $crateId. Known crates: ${cm?.getCrateIds()?.joinToString(", ")}")
        return null
    }

    private fun database(source: class_2168): DatabaseManager? {
        // run yields null after fail has told the sender, so callers can write database(source) ?:
        // return 0.
        return PokeCrates.database ?: run {
            fail(source, "The database is disabled in config.json.")
            null
        }
    }

    /**
     * A world's id, e.g. "minecraft:overworld": the form set stores a link under and the use-block
     * check looks it up by, so both must come from here.
     */
    fun worldId(world: class_1937): String = world.method_27983().method_29177().toString()

    /**
     * Gives x y z separated by spaces, e.g. "1 64 -2", the same form the set and remove arguments
     * take.
     */
    private fun describe(pos: class_2338): String = "${pos.method_10263()} ${pos.method_10264()} ${pos.method_10260()}"

    private fun reply(source: class_2168, message: String): Int {
        // The message is passed as a supplier, and the result is always 1, a success for every
        // reply.
        source.method_9226({ class_2561.method_43470(PREFIX + message) }, false)
        return 1
    }

    private fun fail(source: class_2168, message: String): Int {
        // Uses the same tag as PREFIX, but §c makes the text red.
        source.method_9213(class_2561.method_43470("§e[PokéCrates] §c$message"))
        return 0
    }
}
