/*
 * Holds optional filter criteria, each left null when unset, so a freshly built instance
 * constrains nothing.
 */
package com.allavel.launcher.features.servers

data class LocalFilters(
    val edition: String? = null,
    val software: String? = null,
    val modpack: ModpackFilter? = null,
    val language: String? = null,
    val region: String? = null,
    val minPlayers: Int? = null,
) {
    /**
     * True once at least one field is non-null, for example minPlayers = 0; with all defaults it
     * is false.
     */
    val any: Boolean
        get() =
            edition != null ||
                software != null ||
                modpack != null ||
                language != null ||
                region != null ||
                minPlayers != null
}
