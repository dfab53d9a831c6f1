package com.allavel.launcher.game.model

import kotlinx.serialization.Serializable

/**
 * One `libraries` entry: a Maven [name], optional [downloads], a repository [url] for entries
 * without downloads (loader profiles), legacy [natives] classifiers by OS and [rules].
 */
@Serializable
data class Library(
    val name: String,
    val downloads: LibraryDownloads? = null,
    val url: String? = null,
    val sha1: String? = null,
    val size: Long? = null,
    val rules: List<Rule>? = null,
    val natives: Map<String, String>? = null,
    val extract: ExtractRules? = null,
)
