/*
 * Serializable holder for a set of read strings, empty by default.
 */
package com.allavel.launcher.features.news

import kotlinx.serialization.Serializable

@Serializable
data class NewsReadState(val read: Set<String> = emptySet())
