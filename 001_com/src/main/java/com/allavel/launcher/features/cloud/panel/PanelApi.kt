/*
 * Typed calls to the panel, layered over CloudClient and parsed by PanelJson. Reads go through get
 * and return JSON, while mutations go through send, which returns null for a blank or unparsable
 * reply. Server-scoped routes are built by server and launcher, which pass the id through
 * PanelJson.requireIdentifier. me() caches the profile that allows() reads. import runs three
 * calls in order: request an upload ticket, stream the zip with the raw HttpClient, then ask the
 * panel to finish.
 */
package com.allavel.launcher.features.cloud.panel

import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.features.cloud.api.ApiPath
import com.allavel.launcher.features.cloud.api.CloudApiException
import com.allavel.launcher.features.cloud.api.CloudClient
import com.allavel.launcher.features.cloud.api.apiPath
import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.forms.ChannelProvider
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.utils.io.jvm.javaio.toByteReadChannel
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Typed panel operations, the layer over [CloudClient].
 */
class PanelApi(
    val client: CloudClient,
    val auth: PanelAuth,
    private val http: HttpClient,
    private val httpsOnly: Boolean = true,
) {
    /**
     * The backing state for profile. Only me() writes it, so allows() treats every flag as allowed
     * until the first me() call.
     */
    private val _me = MutableStateFlow<LauncherMe?>(null)

    /** The launcher `me` profile (with its feature flags), null until [me] succeeds. */
    val profile: StateFlow<LauncherMe?> = _me.asStateFlow()

    /**
     * False only when the profile explicitly sets [flag] to false. A flag absent from the map,
     * or no profile loaded yet, counts as allowed.
     */
    fun allows(flag: String): Boolean {
        // Example: features {"import": false} makes allows("import") false. {"import": true}, a
        // map without "import", or no profile all give true.
        val features = _me.value?.features
        return features == null || features[flag] != false
    }

    /**
     * Example: server("abc", "power") yields the segments client/servers/abc/power. The id is
     * checked by requireIdentifier before it is joined.
     */
    internal fun server(id: String, vararg rest: String): ApiPath = apiPath("client", "servers", PanelJson.requireIdentifier(id), *rest)

    /** The launcher-integration routes: `client/servers/{id}/launcher/...`. */
    private fun launcher(id: String, vararg rest: String): ApiPath = server(id, "launcher", *rest)

    /**
     * auth defaults to true. Among the calls here, only directory turns it off.
     */
    private suspend fun get(
        path: ApiPath,
        query: List<Pair<String, String>> = emptyList(),
        auth: Boolean = true,
    ): JsonElement = client.json(CloudClient.Call(HttpMethod.Get, path, query = query, auth = auth))

    /**
     * A mutating call. A blank or unparsable reply body comes back as null.
     */
    internal suspend fun send(method: HttpMethod, path: ApiPath, body: JsonElement? = null, timeoutMs: Long = 30_000): JsonElement? {
        // Status handling is left to client.call. Here only the body is looked at.
        val response = client.call(CloudClient.Call(method, path, json = body, timeoutMs = timeoutMs))
        // A blank body and a parse failure both become null rather than throwing. Callers that
        // need an object, such as setFlex, substitute their own.
        return response.body.takeIf { it.isNotBlank() }?.let { text -> runCatching { launcherJson.parseToJsonElement(text) }.getOrNull() }
    }

    /**
     * The result is stored even when PanelJson.me returns null, which clears any profile loaded
     * earlier.
     */
    suspend fun me(): LauncherMe? = PanelJson.me(get(apiPath("client", "launcher", "me"))).also { _me.value = it }

    /**
     * Requests a single page of up to 100 servers. No further pages are fetched here.
     */
    suspend fun servers(): List<PanelServer> = PanelJson.servers(get(apiPath("client"), query = listOf("per_page" to "100")))

    /** The server's current state string. */
    suspend fun state(id: String): String? = PanelJson.state(get(server(id, "resources")))

    suspend fun power(id: String, signal: String) {
        // The reply is discarded. Only failures surfaced by client.call reach the caller.
        send(HttpMethod.Post, server(id, "power"), buildJsonObject { put("signal", signal) })
    }

    /** Uploads [zip] as a [kind] import, then asks the panel to finish it. */
    suspend fun import(
        id: String,
        kind: ImportKind,
        zip: Path,
        worldName: String? = null,
        replace: Boolean = false,
        onProgress: (Float?) -> Unit = {},
    ): ImportResult {
        // The size is sent as size_bytes in the ticket request, before any upload happens.
        val size = Files.size(zip)
        // A null ticket, including a null reply from send, is reported as status 200 with
        // E_BAD_JSON.
        val ticket = PanelJson.importTicket(
            send(HttpMethod.Post, launcher(id, "import"), buildJsonObject {
                put("kind", kind.wire)
                put("size_bytes", size)
            }),
        ) ?: throw CloudApiException(200, "E_BAD_JSON", "The panel sent no upload URL")

        // Progress has only two values: null (indeterminate) before the upload and 1f after it.
        // Nothing is reported in between.
        onProgress(null)
        upload(ticket.url, zip)
        onProgress(1f)

        val finish = buildJsonObject {
            put("kind", kind.wire)
            // If the ticket names no file, the local zip's file name is used instead.
            put("file", ticket.file ?: zip.fileName.toString())
            // world_name and replace are sent only for WORLD imports. world_name falls back to
            // "world".
            if (kind == ImportKind.WORLD) {
                put("world_name", worldName ?: "world")
                put("replace", replace)
            }
        }
        // The finish call gets 300_000 ms (5 minutes), compared with the 30_000 ms default of
        // send.
        return PanelJson.importResult(send(HttpMethod.Post, launcher(id, "import", "finish"), finish, timeoutMs = 300_000))
    }

    /** Streams [zip] to [url]; with httpsOnly set, the URL must be https. */
    internal suspend fun upload(url: String, zip: Path) {
        require(!httpsOnly || url.startsWith("https://")) { "The upload URL is not https" }
        val size = Files.size(zip)
        // The upload bypasses CloudClient, so it carries no panel auth. The URL from the ticket is
        // used as given.
        val response = http.submitFormWithBinaryData(
            url = url,
            formData = formData {
                // The lambda opens a fresh stream of the zip each time the provider is asked for a
                // channel. The declared size fixes the part length.
                append(
                    key = "files",
                    value = ChannelProvider(size) { Files.newInputStream(zip).toByteReadChannel() },
                    headers = Headers.build {
                        append(HttpHeaders.ContentDisposition, "filename=\"${zip.fileName}\"")
                        append(HttpHeaders.ContentType, "application/zip")
                    },
                )
            },
        ) { timeout { requestTimeoutMillis = UPLOAD_TIMEOUT_MS; socketTimeoutMillis = UPLOAD_TIMEOUT_MS } }
        // Any non-2xx status throws. Example: 413 gives the code too_large, while 500 gives
        // E_UPLOAD.
        if (response.status.value !in 200..299) {
            throw CloudApiException(
                status = response.status.value,
                code = if (response.status.value == 413) "too_large" else "E_UPLOAD",
                serverMessage = "The upload was refused (HTTP ${response.status.value})",
            )
        }
    }

    suspend fun integrations(id: String): Integrations = PanelJson.integrations(get(launcher(id, "integrations")))

    /**
     * The toggle gets 120_000 ms (2 minutes). The requested enabled value is passed to the parser
     * alongside the reply.
     */
    suspend fun setIntegration(id: String, integration: Integration, enabled: Boolean): IntegrationState =
        PanelJson.integration(
            send(HttpMethod.Put, launcher(id, "integrations", integration.wire),
                buildJsonObject { put("enabled", enabled) }, timeoutMs = 120_000),
            enabled,
        )

    suspend fun players(id: String): PanelPlayers = PanelJson.players(get(launcher(id, "players")))

    suspend fun setWhitelist(id: String, players: List<PanelPlayer>, enabled: Boolean? = null, enforce: Boolean? = null) {
        send(HttpMethod.Put, launcher(id, "whitelist"), buildJsonObject {
            // Each player is sent with name, plus uuid only when it is set.
            putJsonArray("players") { players.forEach { p -> addJsonObject { put("name", p.name); p.uuid?.let { put("uuid", it) } } } }
            // A null enabled or enforce leaves that key out of the body.
            enabled?.let { put("enabled", it) }
            enforce?.let { put("enforce", it) }
        })
    }

    suspend fun setOps(id: String, players: List<PanelPlayer>) {
        send(HttpMethod.Put, launcher(id, "ops"), buildJsonObject {
            // level is added per player only when it is set, in the same way as uuid.
            putJsonArray("players") { players.forEach { p -> addJsonObject { put("name", p.name); p.uuid?.let { put("uuid", it) }; p.level?.let { put("level", it) } } } }
        })
    }

    suspend fun branding(id: String): Branding = PanelJson.branding(get(launcher(id, "branding")))

    suspend fun setMotd(id: String, motd: String) {
        send(HttpMethod.Put, launcher(id, "motd"), buildJsonObject { put("motd", motd) })
    }

    /** Replaces the server icon with [png]. */
    suspend fun setIcon(id: String, png: ByteArray) {
        send(HttpMethod.Put, launcher(id, "icon"), buildJsonObject {
            // Uses the standard Base64 alphabet with padding and no line breaks.
            put("png_base64", Base64.getEncoder().encodeToString(png))
        })
    }

    suspend fun deleteIcon(id: String) {
        // Sent with no body.
        send(HttpMethod.Delete, launcher(id, "icon"))
    }

    /**
     * Sets the directory listing. [listed] `null` leaves listed-ness out of the request;
     * blank pack fields are sent as empty strings.
     */
    suspend fun setListing(id: String, listed: Boolean?, packUrl: String?, packName: String?) {
        // listed is optional, but pack_url and pack_name are always present.
        send(HttpMethod.Put, launcher(id, "listing"), buildJsonObject {
            listed?.let { put("listed", it) }
            // Example: null, "" and "  " are all sent as "", while "x" is sent as "x".
            put("pack_url", packUrl?.takeIf { it.isNotBlank() } ?: "")
            put("pack_name", packName?.takeIf { it.isNotBlank() } ?: "")
        })
    }

    /** The launcher directory of listed servers. Requested without auth. */
    suspend fun directory(query: String? = null, page: Int = 1, perPage: Int = 50): List<CloudDirectoryServer> =
        PanelJson.directory(
            get(
                apiPath("launcher", "v1", "directory"),
                query = listOfNotNull(
                    "page" to page.toString(),
                    "per_page" to perPage.toString(),
                    query?.takeIf { it.isNotBlank() }?.let { "q" to it.take(64) },
                ),
                auth = false,
            ),
        )

    // ------------------------------------------------------------------
    // Backups, the panel's own: manual and automatic.

    /** Manual (panel) backups. */
    suspend fun backups(id: String): List<PanelBackup> = PanelJson.backups(get(server(id, "backups")), auto = false)

    /** Automatic backups. */
    suspend fun autoBackups(id: String): List<PanelBackup> = PanelJson.backups(get(server(id, "auto-backups")), auto = true)

    /** A download URL for [backup]. */
    suspend fun backupUrl(id: String, backup: PanelBackup): String =
        PanelJson.url(
            get(server(id, if (backup.auto) "auto-backups" else "backups", backup.id, "download")),
        ) ?: throw CloudApiException(200, "E_BAD_JSON", "The panel sent no download URL")

    // ------------------------------------------------------------------
    // Flex billing.

    /** The flex sleep settings of booking [uuid]. */
    suspend fun flex(uuid: String): FlexSleep = PanelJson.flex(get(apiPath("client", "billing", "servers", uuid, "flex")))

    /**
     * Saves the idle sleep timeout and/or toggles waking on join; a null argument is left out of
     * the request. Returns the fresh [FlexSleep].
     */
    suspend fun setFlex(uuid: String, sleepTimeoutMinutes: Int?, autoWakeOnJoin: Boolean?): FlexSleep =
        PanelJson.flex(
            (send(
                HttpMethod.Patch, apiPath("client", "billing", "servers", uuid, "flex"),
                buildJsonObject {
                    // With both arguments null, the PATCH body is an empty object.
                    sleepTimeoutMinutes?.let { put("sleep_timeout_minutes", it) }
                    autoWakeOnJoin?.let { put("auto_wake_on_join", it) }
                },
            ) ?: JsonObject(emptyMap())),
        )

    /** Powers a sleeping booking back on. */
    suspend fun wake(uuid: String) {
        // Sent with no body, and the reply is discarded. Unlike server routes, the uuid is not
        // passed through requireIdentifier.
        send(HttpMethod.Post, apiPath("client", "billing", "servers", uuid, "wake"))
    }

    /** Puts a running booking to sleep. */
    suspend fun sleep(uuid: String) {
        // Built the same way as wake, only on the sleep route.
        send(HttpMethod.Post, apiPath("client", "billing", "servers", uuid, "sleep"))
    }

    companion object {
        /**
         * 1_800_000 ms is 30 minutes. upload applies it to both the request and socket timeouts.
         */
        const val UPLOAD_TIMEOUT_MS = 1_800_000L
    }
}
