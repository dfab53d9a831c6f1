package com.allavel.launcher.core.curseforge

/** How search results are ordered. `field` / `order` are sent as the sort parameters. */
enum class CfSort(val field: Int, val order: String) {
    /**
     * Field numbers are sent as sortField; only NAME sorts ascending.
     */
    POPULARITY(2, "desc"),
    DOWNLOADS(6, "desc"),
    UPDATED(3, "desc"),
    NEWEST(11, "desc"),
    NAME(4, "asc"),
}
