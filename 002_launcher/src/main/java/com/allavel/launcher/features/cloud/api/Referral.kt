package com.allavel.launcher.features.cloud.api

/**
 * A referral summary. Monetary values are in cents ([earnedCents], [paidOutCents]).
 */
data class Referral(
    val code: String,
    /** Share URL, or null if none. */
    val shareUrl: String?,
    val clicks: Int,
    val signups: Int,
    val pendingRewards: Int,
    val earnedCents: Long,
    val paidOutCents: Long,
    /** Null if not set. */
    val rewardPercent: Int?,
    /** Null if not set. */
    val referredDiscountPercent: Int?,
    /** Null if not set. */
    val referredBy: String?,
    val recent: List<String>,
)
