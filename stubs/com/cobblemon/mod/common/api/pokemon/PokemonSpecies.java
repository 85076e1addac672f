// Stand-in for Cobblemon's PokemonSpecies, another mod that no registry serves, with only what
// CrateOwoScreen reaches by reflection: the instance, species by name, a Pokémon of a species.
package com.cobblemon.mod.common.api.pokemon;

import java.util.List;

public final class PokemonSpecies {
    public static final PokemonSpecies INSTANCE = new PokemonSpecies();
    private static final List<String> KNOWN = List.of("bulbasaur", "charmander", "squirtle", "pikachu", "eevee");

    /** The species of that name, in any casing, or null when there is none. */
    public Species getByName(String name) {
        String lower = name.toLowerCase();
        return KNOWN.contains(lower) ? new Species(lower) : null;
    }

    public record Species(String name) {
        public Pokemon create(int level) { return new Pokemon(this); }
    }

    public static final class Pokemon {
        public final Species species;
        public boolean shiny;

        Pokemon(Species species) { this.species = species; }

        public void setShiny(boolean shiny) { this.shiny = shiny; }
    }
}
