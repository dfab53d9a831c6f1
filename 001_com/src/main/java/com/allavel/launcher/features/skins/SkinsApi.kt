package com.allavel.launcher.features.skins

import com.allavel.launcher.core.net.launcherJson
import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.IOException

/**
 * Client **direct** de l'API Mojang des skins/capes ([api.minecraftservices.com][DEFAULT_BASE_URL]),
 * au bearer **MC Java** (`/minecraft/profile/...`). Erreurs typées ([SkinsException]).
 */
class SkinsApi(
    private val http: HttpClient,
    baseUrl: String = DEFAULT_BASE_URL,
) {
    private val base = baseUrl.trimEnd('/')

    /** Profil joueur frais (GET /minecraft/profile). 404 → compte sans Java ([SkinsException.Kind.NO_JAVA_PROFILE]). */
    suspend fun profile(token: String): SkinProfile = call(profileRead = true) {
        http.get {
            url("$base/minecraft/profile")
            bearerAuth(token)
            header("Accept", "application/json")
        }
    }

    /** Upload multipart PNG + variante (POST /minecraft/profile/skins) → profil à jour. */
    suspend fun uploadSkin(token: String, variant: SkinVariant, png: ValidSkinPng): SkinProfile =
        call {
            http.submitFormWithBinaryData(
                url = "$base/minecraft/profile/skins",
                formData = formData {
                    append("variant", variant.apiValue)
                    append("file", png.bytes, Headers.build {
                        append("Content-Type", "image/png")
                        // The part is always sent as skin.png, whatever file the bytes came from.
                        append("Content-Disposition", "filename=\"skin.png\"")
                    })
                },
            ) {
                bearerAuth(token)
                header("Accept", "application/json")
            }
        }

    /** Importe un skin depuis une URL (POST /minecraft/profile/skins, `{variant,url}` JSON). */
    suspend fun setSkinFromUrl(token: String, variant: SkinVariant, url: String): SkinProfile =
        call {
            http.post("$base/minecraft/profile/skins") {
                bearerAuth(token)
                contentType(ContentType.Application.Json)
                header("Accept", "application/json")
                // Building the body with buildJsonObject escapes quotes and backslashes in the
                // URL. Raw string concatenation would not.
                setBody(buildJsonObject {
                    put("variant", variant.apiValue)
                    put("url", url)
                }.toString())
            }
        }

    /** Repasse au skin par défaut (DELETE /minecraft/profile/skins/active) → profil à jour. */
    suspend fun resetSkin(token: String): SkinProfile = call {
        http.delete("$base/minecraft/profile/skins/active") {
            bearerAuth(token)
            header("Accept", "application/json")
        }
    }

    /** Équipe une cape possédée (PUT /minecraft/profile/capes/active, `{capeId}`) → profil à jour. */
    suspend fun equipCape(token: String, capeId: String): SkinProfile = call {
        http.put("$base/minecraft/profile/capes/active") {
            bearerAuth(token)
            contentType(ContentType.Application.Json)
            header("Accept", "application/json")
            setBody(buildJsonObject { put("capeId", capeId) }.toString())
        }
    }

    /** Masque la cape équipée (DELETE /minecraft/profile/capes/active) → profil à jour. */
    suspend fun hideCape(token: String): SkinProfile = call {
        http.delete("$base/minecraft/profile/capes/active") {
            bearerAuth(token)
            header("Accept", "application/json")
        }
    }

    /**
     * Exécute la requête et décode le profil. Seule une réponse 2xx est un profil valide.
     * Réseau→[SkinsException.Kind.NETWORK], 2xx illisible→BAD_RESPONSE, sinon [errorFor].
     * [profileRead] : la lecture fraîche du profil traite un `404` comme le compte sans Java.
     */
    private suspend fun call(
        profileRead: Boolean = false,
        request: suspend () -> HttpResponse,
    ): SkinProfile {
        val response = try {
            request()
        } catch (e: CancellationException) {
            throw e  // NE JAMAIS avaler l'annulation de coroutine
        } catch (e: IOException) {
            throw SkinsException(SkinsException.Kind.NETWORK, cause = e)
        }
        // An unreadable body becomes "". An error status still maps through errorFor, and a 2xx
        // with no body then fails decoding as BAD_RESPONSE.
        val body = runCatching { response.bodyAsText() }.getOrDefault("")
        val status = response.status.value

        if (response.status.isSuccess()) {
            // Decode failures keep the HTTP status, so a 200 with malformed JSON is BAD_RESPONSE
            // with status 200.
            return runCatching { launcherJson.decodeFromString(SkinProfile.serializer(), body) }
                .getOrElse { throw SkinsException(SkinsException.Kind.BAD_RESPONSE, status = status, cause = it) }
        }
        throw errorFor(status, body, profileRead)
    }

    companion object {
        const val DEFAULT_BASE_URL = "https://api.minecraftservices.com"

        /**
         * Mappe un statut HTTP non-2xx vers une [SkinsException] typée.
         * 401→UNAUTHORIZED, 403→NO_JAVA_PROFILE, 404→NO_JAVA_PROFILE en lecture de profil,
         * 400→REJECTED, 429→RATE_LIMITED, sinon HTTP.
         */
        fun errorFor(status: Int, body: String, profileRead: Boolean = false): SkinsException {
            val message = serverMessage(body)
            // 404 counts as NO_JAVA_PROFILE only on a profile read. On write calls it falls
            // through to HTTP.
            val kind = when {
                status == 401 -> SkinsException.Kind.UNAUTHORIZED
                status == 429 -> SkinsException.Kind.RATE_LIMITED
                status == 403 -> SkinsException.Kind.NO_JAVA_PROFILE
                status == 404 && profileRead -> SkinsException.Kind.NO_JAVA_PROFILE
                status == 400 -> SkinsException.Kind.REJECTED
                else -> SkinsException.Kind.HTTP
            }
            // Only the generic HTTP kind gets a synthesized message, such as "HTTP 500" for a
            // non-JSON body. Typed kinds may carry a null message.
            val m = message ?: if (kind == SkinsException.Kind.HTTP) "HTTP $status" else null
            return SkinsException(kind, status = status, serverMessage = m)
        }

        /** Message serveur sûr : 1re ligne trimée, plafonnée à 200 chars, ou null (jamais le corps brut). */
        fun serverMessage(body: String): String? = runCatching {
            // A body that is valid JSON but not an object fails this cast, and runCatching turns
            // it into null.
            val obj = launcherJson.parseToJsonElement(body) as JsonObject
            (obj["errorMessage"] ?: obj["error"])?.jsonPrimitive?.content
        }.getOrNull()?.lineSequence()?.firstOrNull()?.trim()
            ?.take(200)?.takeIf { it.isNotEmpty() }
    }
}
