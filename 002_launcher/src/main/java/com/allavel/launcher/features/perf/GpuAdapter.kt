package com.allavel.launcher.features.perf

import java.time.LocalDate

/** One video adapter with its vendor and driver details. */
data class GpuAdapter(
    val name: String,
    val vendor: GpuVendor,
    val driverVersion: String?,
    val driverDate: LocalDate?
) {
    /**
     * The key for dismissing a warning: the name plus the driver version, so a
     * different driver version gets a different key.
     */
    val ignoreKey: String get() = "$name|${driverVersion ?: ""}"
}
