package com.allavel.launcher.features.hosting.cloud

import java.io.IOException

import kotlinx.serialization.SerializationException

/**
 * A malformed or unexpected reply ends up as an IOException inside the Result, keeping the parse
 * error as its cause.
 */
internal suspend fun CloudApi.fetchFlexRates(): Result<FlexRates> = runCatching {
    try {
        CloudApi.parseFlex(publicText("v1", "pricing"))
    } catch (e: SerializationException) {
        throw IOException("The Cloud API sent an answer the launcher could not read.", e)
    } catch (e: IllegalArgumentException) {
        throw IOException("The Cloud API sent an answer the launcher could not read.", e)
    }
}
