/*
 * Serializable usage totals; bytes and items default to zero when missing from input.
 */
package com.allavel.launcher.features.cloudsync

import kotlinx.serialization.Serializable

@Serializable
data class SyncUsage(val bytes: Long = 0L, val items: Int = 0)
