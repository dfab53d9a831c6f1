/*
 * Records instance and game file lists with byte sizes; totals are recomputed on each read.
 */
package com.allavel.launcher.features.portable

data class BundlePlan(
    val instanceFiles: List<String>,
    val instanceBytes: Long,
    val gameFiles: List<String>,
    val gameBytes: Long,
    val javaBytes: Long,
    val notInstalled: Boolean,
) {
    /**
     * Leaves out javaBytes, so 100 instance bytes and 50 game bytes give 150.
     */
    val bytes: Long get() = instanceBytes + gameBytes
    /**
     * Counts list entries, so a path listed twice counts twice.
     */
    val files: Int get() = instanceFiles.size + gameFiles.size
}
