package com.allavel.launcher.features.perf

import com.allavel.launcher.features.modtools.check.ModProblem

/**
 * Per-instance health summary: counts of detected content problems plus a
 * low-disk warning.
 */
data class InstanceHealth(
    val missingDependencies: Int = 0,
    val conflicts: Int = 0,
    val otherProblems: Int = 0,
    /** Free space in bytes when below [LOW_DISK_BYTES], else null. */
    val lowDiskFreeBytes: Long? = null,
) {
    val problems: Int get() = missingDependencies + conflicts + otherProblems
    /**
     * A low-disk warning alone makes an instance unhealthy.
     */
    val healthy: Boolean get() = problems == 0 && lowDiskFreeBytes == null

    companion object {
        /**
         * The 2L makes this Long arithmetic; 2 * 1024^3 = 2,147,483,648 overflows Int.
         */
        const val LOW_DISK_BYTES = 2L * 1024 * 1024 * 1024 // 2 GiB

        /** Build from a content-check report + a free-space reading. */
        fun of(problems: List<ModProblem>, freeBytes: Long?): InstanceHealth {
            val missing = problems.count { it is ModProblem.MissingDependency }
            // Incompatible and Duplicate problems both count as conflicts.
            val conflicts = problems.count { it is ModProblem.Incompatible || it is ModProblem.Duplicate }
            val other = problems.count {
                it is ModProblem.WrongLoader || it is ModProblem.WrongMinecraft || it is ModProblem.JavaTooOld
            }
            // Null or at least 2 GiB free gives no warning; 1.5 GiB free is kept.
            return InstanceHealth(missing, conflicts, other, freeBytes?.takeIf { it < LOW_DISK_BYTES })
        }
    }
}
