package com.allavel.launcher.features.hosting.cloud

import java.io.IOException

import kotlinx.serialization.SerializationException

/**
 * Parse failures are rethrown as an IOException that keeps the original cause, and the Result then
 * carries that failure.
 */
internal suspend fun CloudApi.fetchPlans(): Result<List<CloudPlan>> = runCatching {
    try {
        CloudApi.parsePlans(publicText("v1", "plans"))
    } catch (e: SerializationException) {
        throw IOException("The Cloud API sent an answer the launcher could not read.", e)
    } catch (e: IllegalArgumentException) {
        throw IOException("The Cloud API sent an answer the launcher could not read.", e)
    }
}
