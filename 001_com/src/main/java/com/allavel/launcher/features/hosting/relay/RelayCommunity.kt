package com.allavel.launcher.features.hosting.relay

import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.features.hosting.tunnel.RelayAccountClient
import io.ktor.client.HttpClient
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLParameter
import java.io.IOException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Client for the relay's community features: the public directory, region
 * and lookup endpoints, plus listing and rule control authenticated with the
 * account token.
 */
class RelayCommunity(
    private val http: HttpClient,
    private val account: RelayAccountClient?,
    baseUrl: String = account?.baseUrl ?: RelayAccountClient.defaultBaseUrl(),
) {
    private val base = baseUrl.trim().trimEnd('/')

    companion object {
        /** The fixed tag vocabulary. */
        val TAGS = listOf(
            "survival", "creative", "smp", "modded", "vanilla", "minigames",
            "pvp", "pve", "roleplay", "skyblock", "technical", "family-friendly",
            "crossplay", "voice-chat",
        )

        /** True when the host (port and trailing dot ignored) is a relay tunnel address. */
        fun isRelayAddress(host: String): Boolean {
            // Normalises before the suffix test, so "Foo.R.relayhost.example.:25565" becomes
            // "foo.r.relayhost.example" and matches.
            val h = host.lowercase().substringBefore(':').trimEnd('.')
            return h.endsWith(".r.relayhost.example") || h.endsWith(".play.gamehost.example")
        }
    }

    // --- public, no auth ----------------------------------------------------

    private suspend fun public(path: String): String? {
        val res = http.prepareRequest { url(base + path); method = HttpMethod.Get }.execute()
        // A 404 comes back as null, so callers treat it as "nothing there" (empty list or null
        // pack); any other non-200 status throws IOException.
        return when (res.status.value) {
            200 -> res.bodyAsText()
            404 -> null
            else -> throw java.io.IOException("Lumen Relay $path: HTTP ${res.status.value}")
        }
    }

    /** The public directory, optionally filtered by one tag and/or a search. */
    suspend fun directory(
        tag: String? = null,
        query: String? = null,
        limit: Int = 100,
    ): List<DirectoryServer> {
        // A blank query is left out, and the query is cut to 64 characters before encoding. Limit
        // and tag are sent as given.
        val params = listOfNotNull(
            "limit=$limit",
            tag?.let { "tag=" + it.encodeURLParameter() },
            query?.takeIf { it.isNotBlank() }?.let { "q=" + it.take(64).encodeURLParameter() },
        ).joinToString("&")
        // A missing resource, a non-object body or an absent "servers" key all yield an empty list
        // rather than an error.
        val body = public("/api/v1/directory?$params") ?: return emptyList()
        val root = launcherJson.parseToJsonElement(body) as? JsonObject ?: return emptyList()
        val arr = root["servers"] ?: return emptyList()
        return launcherJson.decodeFromJsonElement(ListSerializer(DirectoryServer.serializer()), arr)
    }

    /** The relay regions available to pick from. */
    suspend fun regions(): List<RelayRegion> {
        val body = public("/api/v1/regions") ?: return emptyList()
        val root = launcherJson.parseToJsonElement(body) as? JsonObject ?: return emptyList()
        val arr = root["regions"] ?: return emptyList()
        return launcherJson.decodeFromJsonElement(ListSerializer(RelayRegion.serializer()), arr)
    }

    /** The pack record advertised for [host], or null when the relay doesn't know it. */
    suspend fun lookup(host: String): AdvertisedPack? {
        // The host is capped at 253 characters, the longest DNS name, before encoding.
        val body = public("/api/v1/servers/lookup?host=" + host.take(253).encodeURLParameter())
            ?: return null
        return launcherJson.decodeFromString(AdvertisedPack.serializer(), body)
    }

    // --- authenticated: listing control -------------------------------------

    private fun requireAccount(): RelayAccountClient =
        account ?: throw java.io.IOException("Signed out")

    /**
     * Throws IOException "Signed out" with no account, before any request is made.
     */
    suspend fun listing(tunnelId: String): ServerListing =
        launcherJson.decodeFromString(ServerListing.serializer(), requireAccount().send("GET", "/api/v1/tunnels/$tunnelId/listing"))

    /** Publishes or updates the tunnel's directory listing. */
    suspend fun setListing(tunnelId: String, listing: ServerListing): ServerListing {
        // Fields are cut to 48 and 240 characters and the first 5 tags; a null language or pack
        // code is omitted, not sent as null.
        val body = buildJsonObject {
            put("listed", listing.listed)
            put("title", listing.title.take(48))
            put("description", listing.description.take(240))
            putJsonArray("tags") { listing.tags.take(5).forEach { add(it) } }
            listing.language?.let { put("language", it) }
            listing.packCode?.let { put("pack_code", it) }
        }.toString()
        return launcherJson.decodeFromString(
            ServerListing.serializer(),
            requireAccount().send("PUT", "/api/v1/tunnels/$tunnelId/listing", body),
        )
    }

    // --- authenticated: rules (blocks / region move) -------------------------

    /**
     * Replaces the tunnel's block list (at most 256 entries are sent).
     * Returns the new list.
     */
    suspend fun setBlocked(tunnelId: String, blocked: List<String>): List<String> {
        val body = buildJsonObject {
            // Only the first 256 entries are sent, so anything past that is dropped from the
            // replacement list.
            putJsonArray("blocked") { blocked.take(256).forEach { add(it) } }
        }.toString()
        val res = launcherJson.parseToJsonElement(requireAccount().send("PUT", "/api/v1/tunnels/$tunnelId/rules", body)) as? JsonObject
            ?: return emptyList()
        val arr = res["blocked"] ?: return emptyList()
        return launcherJson.decodeFromJsonElement(ListSerializer(String.serializer()), arr)
    }

    /** Moves the tunnel to another relay region. */
    suspend fun moveRegion(tunnelId: String, region: String) {
        val body = buildJsonObject { put("region", region) }.toString()
        // The response body is ignored; only a failed send surfaces.
        requireAccount().send("PATCH", "/api/v1/tunnels/$tunnelId", body)
    }
}
