/*
 * Holds one server plan's limits and prices, plus flags derived from its billing model and prices.
 */
package com.allavel.launcher.features.cloud.api

/** A server plan with its resources, pricing and perks. */
data class Plan(
    val slug: String,
    val name: String,
    val tagline: String,
    val badge: String?,
    val tier: String,
    val ramMb: Int,
    val cpuPercent: Int,
    val storageMb: Int,
    val backups: Int,
    val databases: Int,
    val allocations: Int,
    val priceCents: Int,
    val effectiveCents: Int,
    val perks: List<String>,
    val billingModel: String,
) {
    /**
     * A per_minute plan priced at 0 is not free.
     */
    val isFree: Boolean get() = priceCents <= 0 && billingModel == "monthly"
    val isFlex: Boolean get() = billingModel == "per_minute"
    /**
     * Effective 499 against price 999 is on sale; a negative or equal effective price is not.
     */
    val onSale: Boolean get() = effectiveCents in 0..<priceCents
}
