package com.allavel.launcher.features.ratings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The rating server's public summary for one project.
 */
@Serializable
data class RatingSummary(
    val provider: String = "",
    @SerialName("project_id") val projectId: String = "",
    val count: Int = 0,
    val average: Double? = null,
    val histogram: List<Int> = listOf(0, 0, 0, 0, 0),
    @SerialName("reported_installed") val reportedInstalled: Int = 0,
    @SerialName("works_on") val worksOn: List<WorksOn> = emptyList(),
)
