package com.allavel.launcher.features.modules.host

import kotlinx.serialization.Serializable

/** `GET /v1/quota`: the requests [used] today against the plan's daily [limit]. */
@Serializable
data class AiQuota(val used: Int = 0, val limit: Int = 0)
