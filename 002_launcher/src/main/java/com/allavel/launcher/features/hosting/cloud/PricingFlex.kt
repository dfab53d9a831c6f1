package com.allavel.launcher.features.hosting.cloud

import java.io.IOException

import kotlinx.serialization.SerializationException

private suspend fun pricingFlex(api: CloudApi): Result<FlexRates> =
    runCatching {
        // Parse failures are rethrown as IOException, so the Result failure reads like an
        // unreadable network answer instead.
        try {
            val raw = api.publicText("v1", "pricing")
            CloudApi.parseFlex(raw)
        } catch (e: SerializationException) {
            throw IOException("The Cloud API sent an answer the launcher could not read.", e)
        } catch (e: IllegalArgumentException) {
            throw IOException("The Cloud API sent an answer the launcher could not read.", e)
        }
    }
