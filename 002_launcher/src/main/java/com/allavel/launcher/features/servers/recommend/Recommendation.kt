package com.allavel.launcher.features.servers.recommend

import com.allavel.launcher.features.servers.ServerListing

/** One candidate server with its score and the reasons behind it. */
data class Recommendation(
    val listing: ServerListing,
    val score: Double,
    val reasons: List<RecommendationReason>,
) {
    /** True when the player has a matching instance or this exact
     *  modpack version. */
    val joinableNow: Boolean
        get() = reasons.any {
            // A HaveModpack reason for another version is not enough. Only an instance or the
            // exact modpack version counts.
            it is RecommendationReason.HaveInstance ||
                (it is RecommendationReason.HaveModpack && it.exactVersion)
        }
}
