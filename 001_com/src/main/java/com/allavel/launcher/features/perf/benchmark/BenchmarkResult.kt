package com.allavel.launcher.features.perf.benchmark

import kotlinx.serialization.Serializable

/** Resultado completo del benchmark. Todos los campos tienen valor por defecto. */
@Serializable
data class BenchmarkResult(
    val schema: Int = 1,
    val modVersion: String = "",
    val mc: String = "",
    val loader: String = "",
    val startedAt: Long = 0,
    val seconds: Int = 0,
    val warmupSeconds: Int = 0,
    val interrupted: Boolean = false,
    val optionsFound: Boolean = true,
    val renderDistance: Int = 12,
    val vsync: Boolean = true,
    val maxFps: Int = 120,
    val modCount: Int = 0,
    val modFiles: List<String> = emptyList(),
    val stats: BenchmarkStats = BenchmarkStats(),
    val perSecond: List<BenchmarkSecond> = emptyList(),
    val countedFpsMean: Double? = null,
    val gameFpsMean: Double? = null,
)
