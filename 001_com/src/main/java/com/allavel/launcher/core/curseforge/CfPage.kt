/*
 * Serializable page of results; absent data or pagination fields decode as empty defaults.
 */
package com.allavel.launcher.core.curseforge

import kotlinx.serialization.Serializable

@Serializable
data class CfPage<T>(
    val data: List<T> = emptyList(),
    val pagination: CfPagination = CfPagination(),
)
