package com.allavel.launcher.features.hosting.tunnel

import com.allavel.launcher.core.net.launcherJson
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.isSuccess
import io.ktor.http.content.ByteArrayContent
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.slf4j.LoggerFactory
import java.io.IOException
import java.net.URI
import kotlin.coroutines.cancellation.CancellationException

/**
 * Client for the relay's anonymous endpoints. Every request is signed with the
 * [AnonymousDevice] key.
 *
 * The flow: `register` binds the public key to a device id, then
 * `requestTunnel` uses that id. When a tunnel request answers 401
 * `unknown_device`, the client registers again and retries once.
 */
class AnonymousRelayClient(
    private val http: HttpClient,
    baseUrl: String = RelayAccountClient.defaultBaseUrl(),
    private val device: AnonymousDevice,
    private val clock: () -> Long = { System.currentTimeMillis() / 1000 },
) {
    /** Base URL without a trailing slash (shared shape with [RelayAccountClient]). */
    val baseUrl: String = baseUrl.trim().trimEnd('/')

    private val log = LoggerFactory.getLogger(AnonymousRelayClient::class.java)

    // One register at a time, so concurrent callers don't each mint a device id.
    private val registering = Mutex()

    /**
     * Register the device key with the relay and store the device id it
     * returns. Runs under [registering].
     */
    suspend fun register(): String = registering.withLock {
        val body = buildJsonObject { put("public_key", device.publicKey) }.toString()
        val response = send(REGISTER_PATH, body, deviceId = null).successOrThrow()
        val id = runCatching {
            launcherJson.parseToJsonElement(response)
                .jsonObject["device_id"]?.jsonPrimitive?.contentOrNull
        }.getOrNull()
        // Bound like every other relay-sourced string: the id is stored and
        // replayed in the X-Relay-Device header, so a blank, overlong or
        // absent id is rejected rather than stored.
        if (id.isNullOrBlank() || id.length > 64) {
            throw RelayAccountException(
                RelayAccountException.Kind.REJECTED, 200, "bad_response",
                "Allavel Relay sent no device id",
            )
        }
        device.deviceId = id
        log.info("Allavel Relay: anonymous device registered")
        id
    }

    /**
     * Request a relay tunnel for this device's own server. Registers first
     * when the device has no id yet, and on a 401 `unknown_device` registers
     * again and retries once.
     */
    suspend fun requestTunnel(
        serverId: String,
        displayName: String,
        session: String,
        region: String = "auto",
    ): RelayTunnelGrant {
        val body = buildJsonObject {
            put("server_id", serverId)
            // The display name is capped at 64 characters before sending.
            put("display_name", displayName.take(64))
            put("session", session)
            put("pinning", true)
            put("region", region)
        }.toString()
        // Registers only when no id is stored.
        val deviceId = device.deviceId ?: register()
        val first = send(TUNNELS_PATH, body, deviceId)
        // Anything other than a 401 `unknown_device` goes straight through successOrThrow: a 2xx
        // becomes a grant, and every other error is thrown.
        if (first.status != 401 || first.error().kind != RelayAccountException.Kind.UNKNOWN_DEVICE) {
            return RelayAccountClient.parseGrant(first.successOrThrow())
        }
        log.info("Allavel Relay forgot this device; registering it again")
        // The stale id is cleared first, so a failing register() leaves no id behind and the next
        // call registers.
        device.deviceId = null
        val again = register()
        // Only one retry is made. send() signs again with a new timestamp and nonce, and a second
        // failure is thrown.
        val retry = send(TUNNELS_PATH, body, again)
        return RelayAccountClient.parseGrant(retry.successOrThrow())
    }

    /**
     * Sign and send one POST. The signed path is the request URL's raw path,
     * with percent-escapes kept exactly as sent.
     */
    private suspend fun send(path: String, body: String, deviceId: String?): Answer {
        // These exact bytes are both signed and sent as the body, so the signature covers what
        // goes on the wire. Re-encoding the string for the request could break that match.
        val bodyBytes = body.toByteArray(Charsets.UTF_8)
        val timestamp = clock()
        val nonce = DeviceSignature.newNonce()
        // The signed target comes from the same string the request is sent to, and rawPath keeps
        // any path prefix in baseUrl and its percent-escapes as they are. Decoding it or signing
        // only `path` would make the signature cover a different target than the one sent.
        val target = URI("$baseUrl$path").rawPath
        val canonical = DeviceSignature.canonical("POST", target, timestamp, nonce, bodyBytes)
        val signature = DeviceSignature.base64Url(device.sign(canonical.toByteArray(Charsets.UTF_8)))
        return try {
            val response = http.post("$baseUrl$path") {
                if (deviceId != null) header("X-Relay-Device", deviceId)
                header("X-Relay-Timestamp", timestamp.toString())
                header("X-Relay-Nonce", nonce)
                header("X-Relay-Signature", signature)
                setBody(ByteArrayContent(bodyBytes, ContentType.Application.Json))
            }
            // Non-2xx answers are returned rather than thrown, so requestTunnel can inspect a 401
            // before deciding whether to retry.
            val answer = Answer(response.status.value, response.bodyAsText())
            if (!response.status.isSuccess()) {
                log.warn("Allavel Relay {}: HTTP {}", path, answer.status)
            }
            answer
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            // Status 0 marks a failure where no HTTP answer was received.
            throw RelayAccountException(
                RelayAccountException.Kind.UNREACHABLE,
                0,
                "network",
                e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName,
                e,
            )
        }
    }

    private class Answer(val status: Int, val text: String) {
        /** Parsed failure, or throw it. */
        fun error(): RelayAccountException =
            RelayAccountClient.classify(status, text, true)

        fun successOrThrow(): String =
            if (status in 200..299) text else throw error()
    }

    companion object {
        /** `POST /api/v1/anon/register` — bind this device's public key to a device id. */
        const val REGISTER_PATH = "/api/v1/anon/register"

        /** `POST /api/v1/anon/tunnels` — open a tunnel for this device's own server. */
        const val TUNNELS_PATH = "/api/v1/anon/tunnels"
    }
}
