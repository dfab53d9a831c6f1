package com.allavel.launcher.features.perf

/** What is wrong with one adapter's driver. */
enum class DriverProblem {
    /**
     * Each DriverWarning carries exactly one of these for its adapter.
     */
    GENERIC,
    SOFTWARE,
    OUTDATED,
}
