package com.allavel.launcher.features.perf

/**
 * A display adapter's vendor family, with the vendor's driver page
 * [driverPage] (null for [OTHER]).
 */
enum class GpuVendor(val driverPage: String?) {
    NVIDIA("https://www.nvidia.com/en-us/drivers/"),
    AMD("https://www.amd.com/en/support/download/drivers.html"),
    INTEL("https://www.intel.com/content/www/us/en/support/detect.html"),
    /**
     * No single vendor page applies, so callers must handle null.
     */
    OTHER(null),
}
