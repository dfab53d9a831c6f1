package com.allavel.launcher.features.perf

/**
 * A driver problem found on one adapter. The driver page comes from the
 * adapter's vendor.
 */
data class DriverWarning(
    val adapter: GpuAdapter,
    val problem: DriverProblem
) {
    /**
     * Declared outside the constructor, so equals ignores it; null when the vendor has none.
     */
    val driverPage: String? get() = adapter.vendor.driverPage
}
