// Stand-in for Cobblemon's PokemonItem: the item that shows a Pokémon, for its species and shininess.
package com.cobblemon.mod.common.item;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import net.minecraft.class_1792;
import net.minecraft.class_1799;

public final class PokemonItem extends class_1792 {
    public static final Companion Companion = new Companion();

    private PokemonItem(PokemonSpecies.Pokemon pokemon) {
        super("cobblemon:pokemon_model{" + pokemon.species.name() + (pokemon.shiny ? ", shiny" : "") + "}");
    }

    public static final class Companion {
        public class_1799 from(PokemonSpecies.Pokemon pokemon, int count) { return new class_1799(new PokemonItem(pokemon), count); }
    }
}
