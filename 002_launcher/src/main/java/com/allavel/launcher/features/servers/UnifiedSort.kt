/*
 * Pairs each shared sort option with the matching sort in each source's API.
 */
package com.allavel.launcher.features.servers

import com.allavel.launcher.features.servers.api.AnyServerSort
import com.allavel.launcher.features.servers.api.ModrinthServerSort

/**
 * One control, every source — projected to each API's own sort.
 */
enum class UnifiedSort(
    val modrinth: ModrinthServerSort,
    val anyServer: AnyServerSort,
) {
    PLAYERS(ModrinthServerSort.PLAYERS, AnyServerSort.MOST_PLAYERS),
    VOTES(ModrinthServerSort.FOLLOWS, AnyServerSort.MOST_VOTES),
    NEWEST(ModrinthServerSort.NEWEST, AnyServerSort.RECENT),
    /**
     * RELEVANCE reuses the AnyServer vote sort, so AnyServer results come back in the same order
     * as VOTES.
     */
    RELEVANCE(ModrinthServerSort.RELEVANCE, AnyServerSort.MOST_VOTES),
}
