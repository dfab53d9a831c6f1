package com.allavel.launcher.features.hosting.cloud

import com.allavel.launcher.core.net.getText

import java.io.IOException

import kotlinx.serialization.SerializationException

/**
 * Fetches the panel's public pricing.
 */
private suspend fun pricingPanel(api: CloudApi): Result<CloudApi.Companion.PanelPricing> =
    runCatching {
        // Malformed bodies become IOException, so callers handle unreadable answers the same way
        // as I/O failures.
        try {
            // This fetches directly from the panel URL instead of going through publicText.
            val raw = api.http.getText("${api.panelUrl}/api/client/public/pricing")
            CloudApi.parsePanelPricing(raw)
        } catch (e: SerializationException) {
            throw IOException("The Cloud API sent an answer the launcher could not read.", e)
        } catch (e: IllegalArgumentException) {
            throw IOException("The Cloud API sent an answer the launcher could not read.", e)
        }
    }
