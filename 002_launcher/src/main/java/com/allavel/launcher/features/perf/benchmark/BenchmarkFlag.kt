package com.allavel.launcher.features.perf.benchmark

/**
 * Причина, по которой сравнение неравноправно.
 *
 * [blocking]: при таком флаге сравнение не считается равноправным.
 * Остальные лишь подозрительны и выводу не мешают.
 */
enum class BenchmarkFlag(val blocking: Boolean) {
    CAPPED_BEFORE(true),
    CAPPED_AFTER(true),
    RENDER_DISTANCE(true),
    VERSION(true),
    MOD_SET(true),

    /**
     * These only mark the comparison as suspicious; comparable stays true with any of them.
     */
    INTERRUPTED(false),
    FPS_DISAGREES(false),
    DIFFERENT_LENGTH(false),
    CLIENT_VERSION(false),
}
