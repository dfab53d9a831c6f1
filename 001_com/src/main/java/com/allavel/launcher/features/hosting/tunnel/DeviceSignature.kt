package com.allavel.launcher.features.hosting.tunnel

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale

/**
 * The device signature input for the anonymous relay tunnel:
 * ```
 * canonical = "allavel-relay-device-v1\n" + METHOD + "\n" + PATH
 *             + "\n" + TIMESTAMP + "\n" + NONCE + "\n"
 *             + lowercase_hex(sha256(BODY_BYTES))
 * ```
 * METHOD is upper-cased. An empty body hashes the empty byte string — the
 * sha256 line is always present, never omitted.
 *
 * base64url output is unpadded (RFC 4648 §5).
 */
object DeviceSignature {
    const val CONTEXT = "allavel-relay-device-v1"

    const val HEADER_DEVICE = "X-Relay-Device"
    const val HEADER_TIMESTAMP = "X-Relay-Timestamp"
    const val HEADER_NONCE = "X-Relay-Nonce"
    const val HEADER_SIGNATURE = "X-Relay-Signature"

    fun canonical(
        method: String,
        path: String,
        timestamp: Long,
        nonce: String,
        body: ByteArray,
    ): String = buildString {
        append(CONTEXT).append('\n')
        // Locale.ROOT keeps the upper-casing the same whatever the device locale.
        append(method.uppercase(Locale.ROOT)).append('\n')
        append(path).append('\n')
        append(timestamp).append('\n')
        append(nonce).append('\n')
        // No newline follows the hash, so the string ends with its last hex digit.
        append(sha256Hex(body))
    }

    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }

    fun base64Url(bytes: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    /**
     * 24 random bytes encode to exactly 32 base64url characters with no padding.
     */
    fun newNonce(): String = ByteArray(24).also(random::nextBytes).let(::base64Url)

    fun newSession(): String = newNonce()

    private val random = SecureRandom()
}
