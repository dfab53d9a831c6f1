/*
 * Serializable paging counters for a result page; each field defaults to zero when absent from
 * input.
 */
package com.allavel.launcher.core.curseforge

import kotlinx.serialization.Serializable

@Serializable
data class CfPagination(
    val index: Int = 0,
    val pageSize: Int = 0,
    val resultCount: Int = 0,
    val totalCount: Long = 0,
)
