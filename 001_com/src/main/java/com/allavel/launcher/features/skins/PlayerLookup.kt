package com.allavel.launcher.features.skins

import com.allavel.launcher.core.Endpoints
import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.i18n.UiText
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.concurrent.ConcurrentHashMap

/**
 * Resolves a username or UUID into the player's currently applied skin and cape
 * from Mojang's endpoints:
 *
 *  1. `{mojangApi}/users/profiles/minecraft/{name}` — name → UUID.
 *  2. `{mojangSession}/session/minecraft/profile/{id}` — the base64
 *     `textures` property: `textures.SKIN.url` and, when a cape is equipped,
 *     `textures.CAPE.url`, plus the `metadata.model` that tells "slim" from the
 *     default model.
 *
 * A session profile without a textures property is a normal outcome: the player
 * has no custom skin, and the result carries null urls.
 *
 * Behaviour:
 *  - 200 is a profile; 204, 400 and 404 mean "no such player"; 429 starts a backoff.
 *  - A 429 triggers a backoff that every subsequent call respects.
 *  - Found players are cached for 10 min, not-found for 1 min.
 *
 * [textureDownloadUrl] gives the texture server URL for a texture whose hash can be
 * extracted, and null otherwise.
 */
class PlayerLookup(
    private val downloader: SkinDownloader,
    private val endpoints: Endpoints,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private val log: Logger = LoggerFactory.getLogger(PlayerLookup::class.java)

    /** In-memory cache keyed by "name:…" or "uuid:…"; a null value records a missing player. */
    private val cache = ConcurrentHashMap<String, Entry>()

    private class Entry(val at: Long, val value: Any?)

    /** Clock millis before which we must not call Mojang (429 backoff), or 0. */
    @Volatile private var blockedUntil = 0L

    /** Seconds left on the Mojang backoff, rounded UP to whole seconds — `0` means we
     * may call. */
    fun backoffSeconds(): Long = ((blockedUntil - clock()).coerceAtLeast(0) + 999) / 1000

    /**
     * Resolves a valid Minecraft username to its current textures.
     *
     * @throws SkinSourceException with [SkinSourceException.Kind.NOT_FOUND] for a name
     *   that has no account, other kinds for network, rate-limit or malformed responses,
     *   and [SkinSourceException.Kind.REFUSED] for a name that cannot possibly be valid.
     */
    suspend fun byName(name: String): PlayerTextures {
        if (!SkinSources.isValidName(name)) {
            throw SkinSourceException(
                SkinSourceException.Kind.REFUSED,
                UiText.of(SkinsStrings.invalidPlayerName),
            )
        }
        // Lowercased so case variants share one entry, while the request still sends the name as
        // typed.
        val key = "name:" + name.lowercase()
        val profile = cached(key, name) {
            val r = call(endpoints.mojangApi + "/users/profiles/minecraft/$name")
            when (r.status) {
                200 -> runCatching {
                    launcherJson.decodeFromString(MojangProfile.serializer(), r.body.decodeToString())
                }.getOrNull()?.takeIf { SkinSources.uuidOf(it.id) != null }
                    ?: throw SkinSourceException(SkinSourceException.Kind.BAD_RESPONSE, UiText.of(SkinsStrings.lookupBadResponse))
                // 204 empty / 400 / 404 unknown name: the player does not exist — cached as `null`.
                204, 400, 404 -> null
                else -> throw httpError(r)
            }
        } as MojangProfile
        // The cast cannot fail here, because a cached or fresh null has already thrown NOT_FOUND
        // inside `cached`. The `!!` holds because a 200 profile is kept only when its id parses as
        // a UUID.
        return byUuid(SkinSources.uuidOf(profile.id)!!, profile.name)
    }

    /**
     * Resolves a UUID to its current textures.
     */
    suspend fun byUuid(uuid: String, label: String = uuid): PlayerTextures =
        cached("uuid:$uuid", label) {
            val r = call(endpoints.mojangSession + "/session/minecraft/profile/$uuid")
            when (r.status) {
                200 -> parseSession(r.body.decodeToString())
                    ?: throw SkinSourceException(SkinSourceException.Kind.BAD_RESPONSE, UiText.of(SkinsStrings.lookupBadResponse))
                204, 400, 404 -> null
                else -> throw httpError(r)
            }
        } as PlayerTextures

    /**
     * The texture server URL for [url], or null when no texture hash can be taken
     * from it.
     */
    fun textureDownloadUrl(url: String): String? =
        SkinSources.textureHash(url)?.let {
            endpoints.minecraftTextures + "/texture/$it"
        }

    private suspend fun cached(key: String, label: String, load: suspend () -> Any?): Any? {
        val now = clock()
        // Expired entries are not removed here; the reload overwrites them.
        cache[key]?.let { entry ->
            if (now - entry.at < if (entry.value == null) MISSING_TTL_MS else FOUND_TTL_MS) {
                // A cached "not found" is reported as an error, not returned as a value.
                return entry.value ?: throw notFound(label)
            }
        }
        // Exceptions from `load` propagate before anything is stored, so HTTP, malformed and
        // rate-limit failures are never cached and the next call retries.
        val value = load()
        // Stamped with the time taken before the load, so the TTL counts from when the request
        // started.
        cache[key] = Entry(now, value)
        // Evicts the oldest entries back to 200. Concurrent loads may briefly leave the map
        // larger.
        if (cache.size > MAX_CACHE) {
            cache.entries.sortedBy { it.value.at }.take(cache.size - MAX_CACHE).forEach { cache.remove(it.key) }
        }
        // The null is stored first, so a repeat lookup within a minute fails without calling
        // Mojang.
        if (value == null) throw notFound(label)
        return value
    }

    /**
     * Issues a call honouring the rate-limit backoff, and converts a 429 into the
     * backoff (so later calls wait) plus a typed error. The backoff window is sized by
     * the server's `Retry-After` when it sends one, else a default.
     */
    private suspend fun call(url: String): Fetched {
        // Refuses before any network traffic while the backoff runs, so waiting callers never
        // extend or hit the limit.
        if (clock() < blockedUntil) throw rateLimited()
        val r = downloader.get(url, maxBytes = MAX_JSON, accept = "application/json")
        if (r.status == 429) {
            // Only a whole-second Retry-After is understood. An HTTP-date or garbage falls back to
            // 60 s, and numbers are clamped to 1..600, so "0" waits 1 s and "9999" waits 600 s.
            val retryAfter = r.retryAfter?.trim()?.toLongOrNull()?.coerceIn(1, MAX_BACKOFF_S) ?: DEFAULT_BACKOFF_S
            // A later 429 overwrites the window, even with a shorter one.
            blockedUntil = clock() + retryAfter * 1000
            log.info("Mojang answered 429 for a player lookup; waiting {} s", retryAfter)
            throw rateLimited()
        }
        return r
    }

    /** Failure for a player that has no account. */
    private fun notFound(label: String): SkinSourceException =
        SkinSourceException(SkinSourceException.Kind.NOT_FOUND, UiText.of(SkinsStrings.playerNotFound, label))

    private fun rateLimited(): SkinSourceException =
        SkinSourceException(
            SkinSourceException.Kind.RATE_LIMITED,
            UiText.of(SkinsStrings.lookupRateLimited, backoffSeconds()),
        )

    private fun httpError(r: Fetched): SkinSourceException =
        SkinSourceException(SkinSourceException.Kind.HTTP, UiText.of(SkinsStrings.lookupFailed, r.status))

    companion object {
        // 10 min = 600000 ms; not-found entries live 60000 ms.
        const val FOUND_TTL_MS = 10 * 60_000L
        const val MISSING_TTL_MS = 60_000L
        const val DEFAULT_BACKOFF_S = 60L
        const val MAX_BACKOFF_S = 600L
        // 64 KiB = 65536 bytes, the most read from either JSON endpoint.
        const val MAX_JSON = 64 * 1024
        private const val MAX_CACHE = 200

        /**
         * Decodes the session profile's base64 `textures` property into a
         * [PlayerTextures]. Returns a profile with null urls and the default model when
         * the player has no textures property, and null when the payload is malformed
         * or the profile id is not a valid UUID.
         */
        fun parseSession(body: String): PlayerTextures? = runCatching {
            val session = launcherJson.decodeFromString(SessionProfile.serializer(), body)
            val id = SkinSources.uuidOf(session.id) ?: return@runCatching null
            val value = session.properties.firstOrNull { it.name == "textures" }?.value
                // No textures property: the player has no skin applied.
                ?: return@runCatching PlayerTextures(id, session.name, null, false, null)

            // Invalid base64 or JSON throws, and `runCatching` turns it into null, which callers
            // report as BAD_RESPONSE.
            val payload = java.util.Base64.getDecoder().decode(value).decodeToString()
            // A payload without a `textures` object yields a result with null urls rather than a
            // failure.
            val textures = launcherJson.parseToJsonElement(payload).jsonObject["textures"] as? JsonObject
            val skin = textures?.get("SKIN") as? JsonObject
            val cape = textures?.get("CAPE") as? JsonObject
            val metadata = skin?.get("metadata") as? JsonObject
            // A missing model compares null to "slim", giving false, i.e. the default model.
            val isSlim = metadata?.get("model")?.jsonPrimitive?.content.equals("slim", ignoreCase = true)
            PlayerTextures(
                uuid = id,
                name = session.name,
                skinUrl = skin?.get("url")?.jsonPrimitive?.content,
                isSlim = isSlim,
                capeUrl = cape?.get("url")?.jsonPrimitive?.content,
            )
        }.getOrNull()
    }
}
