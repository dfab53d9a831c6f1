/*
 * Holds addon search hits with a total count and optional nullable type, loader and version
 * strings.
 */
package com.allavel.launcher.features.cloud.api

data class AddonSearch(
    val hits: List<AddonHit>,
    val total: Int,
    val type: String?,
    val loader: String?,
    val version: String?,
)
