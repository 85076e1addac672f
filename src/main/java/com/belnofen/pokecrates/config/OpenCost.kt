package com.belnofen.pokecrates.config

/**
 * A config section with no settings yet: nothing reads one, so it is written as {}.
 */
class OpenCost
