package com.allavel.launcher.features.logs

import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import io.ktor.client.HttpClient
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.bodyAsText
import io.ktor.http.parameters
import kotlinx.serialization.Serializable
import java.net.URI

/**
 * Upload des logs vers mclo.gs. Retourne l'URL mclo.gs (celle à partager), uniquement si
 * c'est une URL `https` avec un hôte non vide.
 *
 * Sur un échec d'upload, lève une [UserFacingException] localisée.
 */
class MclogsClient(
    private val http: HttpClient,
    private val baseUrl: () -> String,
) {

    suspend fun upload(content: String): String {
        // Blank content throws IllegalArgumentException, not UserFacingException, and nothing is
        // sent.
        require(content.isNotBlank()) { "Empty log" }
        val response =
            http.submitForm(
                url = "${baseUrl()}/1/log",
                formParameters = parameters { append("content", content) },
            )
        val body = response.bodyAsText()
        // A body that doesn't decode into Response, such as an HTML error page, gives only the
        // HTTP status as detail.
        val parsed =
            runCatching { launcherJson.decodeFromString(Response.serializer(), body) }.getOrNull()
                ?: throw UserFacingException(
                    UiText.of(LogsStrings.shareFailed, "HTTP ${response.status.value}"),
                )
        // success defaults to false, so a reply without that field counts as a failure. The
        // server's error text is shown if present, otherwise the HTTP status.
        if (!parsed.success) {
            throw UserFacingException(
                UiText.of(LogsStrings.shareFailed, parsed.error ?: "HTTP ${response.status.value}"),
            )
        }
        val url =
            parsed.url?.takeIf { isHttpsUrl(it) }
                ?: throw UserFacingException(
                    UiText.of(LogsStrings.shareFailed, "no link in the answer"),
                )
        return url
    }

    @Serializable
    private data class Response(
        val success: Boolean = false,
        val id: String? = null,
        val url: String? = null,
        val error: String? = null,
    )

    companion object {
        // Seule une URL https sans hôte vide sort de [upload]
        // (pas de déréférencement réseau ici, c'est une vérification syntaxique pure).
        internal fun isHttpsUrl(url: String): Boolean {
            val uri = runCatching { URI(url) }.getOrNull() ?: return false
            // An opaque URI such as "https:foo" has a null host and is rejected.
            return uri.scheme == "https" && !uri.host.isNullOrBlank()
        }
    }
}
