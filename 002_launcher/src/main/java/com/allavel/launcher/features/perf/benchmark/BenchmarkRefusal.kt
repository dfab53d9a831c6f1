package com.allavel.launcher.features.perf.benchmark

/**
 * Почему замер останавливается ещё до запуска.
 */
enum class BenchmarkRefusal {

    NO_CLIENT,
    UNSUPPORTED_VERSION,
}
