package com.allavel.launcher.features.hosting.cloud

/** Pricing shown when ordering a cloud server. */
data class CloudPricing(
    val plans: List<CloudPlan>,
    /** First-month discount in percent, if any. */
    val firstMonthDiscountPercent: Int?,
    /** Flex rates, or null when none are available. */
    val flex: FlexRates?,
)
