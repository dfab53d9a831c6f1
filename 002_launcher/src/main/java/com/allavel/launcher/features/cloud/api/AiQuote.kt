/*
 * Holds resource amounts in MB and CPU percent, an optional price in cents, rationale text and
 * named amount pairs.
 */
package com.allavel.launcher.features.cloud.api

import kotlin.Pair

data class AiQuote(
    val ramMb: Int,
    val cpuPercent: Int,
    val storageMb: Int,
    val suggestedCents: Long?,
    val rationale: String,
    val suggestions: List<Pair<String, Long>>,
)
