package com.allavel.launcher.features.servers.api

/** Modrinth's search orders for servers; [index] is the `index` query value. */
enum class ModrinthServerSort(val index: String) {
    RELEVANCE("relevance"),
    PLAYERS("players"),
    FOLLOWS("follows"),
    NEWEST("newest"),
}

/** AnyServer.pro's list orders; [key] is the `sort` query value. */
enum class AnyServerSort(val key: String) {
    MOST_PLAYERS("players"),
    MOST_VOTES("votes"),
    RECENT("recent"),
}
