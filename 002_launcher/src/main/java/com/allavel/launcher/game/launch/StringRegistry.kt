package com.allavel.launcher.game.launch

/** Stockage clé/valeur minimal de chaînes. */
interface StringRegistry {
    /**
     * The result is nullable, so callers must handle a name with no value.
     */
    fun read(name: String): String?
    fun write(name: String, data: String)
    fun delete(name: String)
}
