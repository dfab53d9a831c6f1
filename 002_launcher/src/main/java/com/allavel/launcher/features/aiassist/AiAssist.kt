/*
 * Builds the AiAssist feature for AppServices through feature, keyed by AiAssist::class, by
 * pairing an AI chat client with two JSON file stores: one for consent under the root path and one
 * for translations under the cache path.
 */
package com.allavel.launcher.features.aiassist

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.core.storage.JsonFileStore
import com.allavel.launcher.features.modules.host.AiClient

import kotlinx.serialization.json.JsonObject

val AppServices.aiAssist: AiAssist get() = feature(AiAssist::class) {
    // The token supplier forwards AiClient's force flag unchanged to allavel.accessToken.
    val client = AiClient(http, endpoints.ai) { force -> allavel.accessToken(force) }
    // Adapts AiClient to the AiChat interface, so AiAssist only calls complete, which passes the
    // request body straight to client.chat.
    val chat = object : AiChat { override suspend fun complete(body: JsonObject) = client.chat(body) }
    // Of the two stores, only the translation cache passes launcherJson as its json setting, and
    // each store gets a default factory that builds an empty instance.
    AiAssist(
        chat = chat,
        consent = JsonFileStore(paths.root.resolve("ai-assist.json"), AiAssistConsent.serializer(), default = { AiAssistConsent() }),
        translations = JsonFileStore(paths.cache.resolve("ai-translations.json"), TranslationCache.serializer(), json = launcherJson, default = { TranslationCache() }),
    )
}
