package com.allavel.launcher.features.safety

import kotlinx.serialization.Serializable

/** Result of a user report: the backend [status] and whether the report was
 * [blocked]. [blocked] defaults to false so a body without it parses. */
@Serializable
data class UserReportResult(val status: String, val blocked: Boolean = false)
