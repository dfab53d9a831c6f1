package com.allavel.launcher.features.aiassist

import com.allavel.launcher.features.modules.host.AiCompletion

import kotlinx.serialization.json.JsonObject

/** Sends a request body to the AI and returns its completion. */
interface AiChat {
    /**
     * Suspends until the completion arrives, so callers must run in a coroutine.
     */
    suspend fun complete(body: JsonObject): AiCompletion
}
