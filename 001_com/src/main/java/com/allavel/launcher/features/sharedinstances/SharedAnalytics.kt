/*
 * Models decoded analytics for a shared set, with @SerialName mapping snake_case JSON keys; since
 * every field has a default, missing keys decode to zeros, empty lists or nulls. Version rows
 * repackage their tallies as Counts, which derives a crash rate.
 */
package com.allavel.launcher.features.sharedinstances

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Aggregated analytics for a shared set.
 */
@Serializable
data class SharedAnalytics(
    val weeks: Int = 4,
    val days: Int = 28,
    val since: String = "",
    val until: String = "",
    @SerialName("min_group") val minGroup: Int = 5,
    val members: Int = 0,
    @SerialName("beta_testers") val betaTesters: Int = 0,
    @SerialName("installs_total") val installsTotal: Int = 0,
    /** Installs per calendar week. */
    val installs: List<Week> = emptyList(),
    @SerialName("players_7d") val players7d: Int? = null,
    @SerialName("players_30d") val players30d: Int? = null,
    /** Per-version engagement. */
    val versions: List<Version> = emptyList(),
    @SerialName("other_versions") val otherVersions: Counts? = null,
    val rating: Rating = Rating(),
) {
    @Serializable
    data class Version(
        val version: Int,
        val channel: String? = null,
        val sessions: Int = 0,
        val crashes: Int = 0,
        val players: Int = 0,
    ) {
        /**
         * Lets a single version share crashRate with otherVersions by copying its three tallies
         * into Counts.
         */
        val counts: Counts get() = Counts(sessions, crashes, players)
    }

    @Serializable
    data class Counts(
        val sessions: Int = 0,
        val crashes: Int = 0,
        val players: Int = 0,
    ) {
        /**
         * Zero sessions yield 0.0 rather than a division by zero; 3 crashes over 120 sessions
         * gives 0.025.
         */
        val crashRate: Double get() = if (sessions == 0) 0.0 else crashes.toDouble() / sessions
    }

    @Serializable
    data class Week(val week: String, val count: Int)

    /**
     * All fields default to null, so absent rating data stays distinguishable from zero.
     */
    @Serializable
    data class Rating(
        val count: Int? = null,
        val average: Double? = null,
        val histogram: List<Int>? = null,
    )
}
