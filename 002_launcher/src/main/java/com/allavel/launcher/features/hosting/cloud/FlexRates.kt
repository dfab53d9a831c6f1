package com.allavel.launcher.features.hosting.cloud

/**
 * Hourly USD rates: RAM and storage per GB-hour, CPU per 50 % of a core per hour.
 */
data class FlexRates(
    val ramPerGbHourUsd: Double,
    val cpuPer50PercentHourUsd: Double,
    val storagePerGbHourUsd: Double,
    /** Hours counted per month. */
    val hoursPerMonth: Int,
) {
    /** Hourly total for the picked combo. */
    fun hourlyUsd(ramGb: Double, cpuPercent: Int, storageGb: Double): Double =
        ramGb * ramPerGbHourUsd +
            (cpuPercent.toDouble() / 50.0) * cpuPer50PercentHourUsd +
            storageGb * storagePerGbHourUsd
}
