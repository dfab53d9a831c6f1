/*
 * Sort orders a search can request; SearchQuery.parameters sends the chosen order's apiName.
 */
package com.allavel.launcher.features.discover.modrinth

enum class SortIndex(val apiName: String) {
    RELEVANCE("relevance"),
    DOWNLOADS("downloads"),
    FOLLOWS("follows"),
    NEWEST("newest"),
    UPDATED("updated"),
}
