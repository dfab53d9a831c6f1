package com.allavel.launcher.auth.allavel

import com.allavel.launcher.core.net.launcherJson
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject

/**
 * Helpers HTTP communs : vérification du statut (on lève [AllavelApiException.from]),
 * décodage JSON et en-têtes de requête.
 */
object AllavelHttp {
    /** `user_` suivi de 10 à 64 caractères `[A-Za-z0-9]`. */
    val USER_ID = Regex("^user_[A-Za-z0-9]{10,64}\$")

    /** Lève si la réponse n'est pas 2xx, avec l'erreur du contrat mappée. */
    suspend fun ok(response: HttpResponse) {
        // isSuccess covers only 200–299, so redirects throw too.
        if (!response.status.isSuccess()) throw AllavelApiException.from(response)
    }

    /** Lève sur non-2xx, sinon décode le corps JSON dans [T]. */
    suspend inline fun <reified T> decode(response: HttpResponse): T {
        // Status is checked first so an error body is never decoded as T; callers get the mapped
        // AllavelApiException instead of a serialization error.
        ok(response)
        return launcherJson.decodeFromString(response.bodyAsText())
    }

    /** Bearer + corps JSON. */
    fun HttpRequestBuilder.json(token: String, body: JsonObject) {
        // JsonObject.toString() yields its JSON text, so both overloads share one path for headers
        // and body.
        json(token, body.toString())
    }

    /** Surcharge corps brut. */
    fun HttpRequestBuilder.json(token: String, body: String) {
        bearerAuth(token)
        contentType(ContentType.Application.Json)
        setBody(body)
    }
}
