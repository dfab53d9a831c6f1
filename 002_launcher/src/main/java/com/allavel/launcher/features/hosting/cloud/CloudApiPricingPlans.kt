package com.allavel.launcher.features.hosting.cloud

import java.io.IOException
import kotlinx.serialization.SerializationException

/**
 * The public pricing endpoint as a result: the plan rows on success, the
 * failure otherwise. An answer that cannot be parsed fails with an [IOException].
 */
internal suspend fun CloudApi.pricingPlans(): Result<List<CloudPlan>> =
    runCatching { CloudApi.parsePlans(publicText("v1", "plans")) }
        .recoverCatching { cause ->
            when (cause) {
                is SerializationException, is IllegalArgumentException ->
                    throw IOException("The Cloud API sent an answer the launcher could not read.", cause)
            }
            // Failures other than an unreadable answer, such as network errors, pass through
            // unchanged.
            throw cause
        }
