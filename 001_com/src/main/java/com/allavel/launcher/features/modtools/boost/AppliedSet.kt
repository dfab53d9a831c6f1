/*
 * Serializable record of one applied set: the earlier memory limit and JVM arguments, flags for
 * which of them changed, installed project ids, status and time.
 */
package com.allavel.launcher.features.modtools.boost

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization decodes missing keys as null, empty,
 * false, APPLIED or zero.
 */
@Serializable
data class AppliedSet(
    val restorePointId: String? = null,
    val previousMaxMemoryMb: Int? = null,
    val previousJvmArgs: String = "",
    val changedMemory: Boolean = false,
    val changedJvmArgs: Boolean = false,
    val installedProjectIds: List<String> = emptyList(),
    val status: SetStatus = SetStatus.APPLIED,
    val appliedAt: Long = 0L,
)
