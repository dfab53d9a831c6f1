package com.allavel.launcher.features.modtools.boost

/**
 * The memory recommendation for one instance.
 *
 * @param currentMaxMb The instance's current maximum heap in MB.
 * @param recommendedMb The recommended maximum heap in MB, or null when RAM is unknown.
 * @param physicalMb Device RAM in MB, or null when it could not be read.
 * @param jvmFlags The JVM flags to suggest, or null when there are none.
 */
data class MemoryAdvice(
    val currentMaxMb: Int,
    val recommendedMb: Int?,
    val physicalMb: Long?,
    val jvmFlags: String?,
)
