package com.allavel.launcher.features.hosting.cloud

data class CloudPlan(
    val slug: String,
    val name: String,
    val tagline: String,
    val badge: String?,
    val tier: String,
    val memoryMb: Int,
    val cpuPercent: Int,
    val storageMb: Int,
    val backups: Int?,
    val databases: Int?,
    val monthlyUsd: Double,
    val saleMonthlyUsd: Double?,
    val perks: List<String>,
) {
    /**
     * This is an exact comparison on monthlyUsd only, so a saleMonthlyUsd of 0.0 does not make a
     * plan free.
     */
    val isFree: Boolean get() = monthlyUsd == 0.0

    /** The price actually charged per month: the sale price while one runs. */
    val effectiveMonthlyUsd: Double get() = saleMonthlyUsd ?: monthlyUsd
}
