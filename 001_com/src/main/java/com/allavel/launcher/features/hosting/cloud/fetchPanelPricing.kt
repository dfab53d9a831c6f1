package com.allavel.launcher.features.hosting.cloud

import com.allavel.launcher.core.net.getText

import java.io.IOException

import kotlinx.serialization.SerializationException

/**
 * Reads the public pricing path on panelUrl directly. An unreadable reply is rethrown as an
 * IOException, so it fails like an I/O error.
 */
internal suspend fun CloudApi.fetchPanelPricing(): Result<CloudApi.Companion.PanelPricing> =
    runCatching {
        try {
            CloudApi.parsePanelPricing(http.getText("$panelUrl/api/client/public/pricing"))
        } catch (e: SerializationException) {
            throw IOException("The Cloud API sent an answer the launcher could not read.", e)
        } catch (e: IllegalArgumentException) {
            throw IOException("The Cloud API sent an answer the launcher could not read.", e)
        }
    }
