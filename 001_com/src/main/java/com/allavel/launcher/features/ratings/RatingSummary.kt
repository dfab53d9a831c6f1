/*
 * Models a provider's rating aggregate for a project, serializable with snake_case keys mapped
 * onto Kotlin property names.
 */
package com.allavel.launcher.features.ratings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode to zero, empty, a null average or five zero
 * histogram counts.
 */
@Serializable
data class RatingSummary(
    val provider: String = "",
    @SerialName("project_id") val projectId: String = "",
    val count: Int = 0,
    val average: Double? = null,
    val histogram: List<Int> = listOf(0, 0, 0, 0, 0),
    @SerialName("reported_installed") val reportedInstalled: Int = 0,
    @SerialName("works_on") val worksOn: List<WorksOn> = emptyList()
)
