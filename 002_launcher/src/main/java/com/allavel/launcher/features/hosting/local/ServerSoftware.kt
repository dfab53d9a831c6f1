package com.allavel.launcher.features.hosting.local

/**
 * One server software entry. The list also holds proxies and limbo servers,
 * so [isGameServer] tells which entries are game servers.
 */
data class ServerSoftware(
    val id: String,
    val name: String,
    val iconUrl: String?,
    val description: String,
    val categories: List<String>,
    val group: String,
    val experimental: Boolean,
    val deprecated: Boolean,
    val minecraftVersions: Int,
) {
    /** True for entries that are not deprecated, support a version and are neither proxy nor limbo. */
    fun isGameServer(): Boolean =
        !deprecated &&
            minecraftVersions > 0 &&
            categories.none { it == "proxy" || it == "limbo" }
}
