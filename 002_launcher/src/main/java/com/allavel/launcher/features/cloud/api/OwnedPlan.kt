/*
 * Describes a plan's memory, CPU and storage limits, its status and ownership, and an optional
 * server name.
 */
package com.allavel.launcher.features.cloud.api

data class OwnedPlan(
    val id: String,
    val slug: String,
    val name: String,
    val ramMb: Int,
    val cpuPercent: Int,
    val storageMb: Int,
    val status: String,
    val owned: Boolean,
    val serverName: String?,
) { val available get() = status == "available" }
