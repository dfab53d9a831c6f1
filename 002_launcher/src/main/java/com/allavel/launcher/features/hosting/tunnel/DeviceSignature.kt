package com.allavel.launcher.features.hosting.tunnel

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * Builds the canonical form of a request an anonymous device signs for the relay, plus the nonce
 * and encoding helpers that go with it.
 */
internal object DeviceSignature {

    /**
     * This is the first line of every canonical string; changing it changes every signature.
     */
    const val CONTEXT = "allavel-relay-device-v1"

    const val HEADER_DEVICE = "X-Relay-Device"
    const val HEADER_TIMESTAMP = "X-Relay-Timestamp"
    const val HEADER_NONCE = "X-Relay-Nonce"
    const val HEADER_SIGNATURE = "X-Relay-Signature"

    private val random = SecureRandom()

    /** What the device signs: the fields joined by newlines, ending with the body's SHA-256. */
    fun canonical(
        method: String,
        path: String,
        timestamp: Long,
        nonce: String,
        body: ByteArray,
    ): String = listOf(
        CONTEXT,
        method.uppercase(),
        path,
        timestamp.toString(),
        nonce,
        sha256Hex(body),
    ).joinToString("\n")

    /**
     * Lowercase hex with two digits per byte, so always 64 characters; an empty body still yields
     * a fixed digest.
     */
    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** 24 random bytes, base64url — a fresh nonce per call. */
    fun newNonce(): String = ByteArray(24).also { random.nextBytes(it) }.let(::base64Url)

    /** A fresh random session id, in the same form as [newNonce]. */
    fun newSession(): String = newNonce()

    /**
     * No padding, so 24 nonce bytes give exactly 32 characters and a 32-byte key gives 43.
     */
    fun base64Url(bytes: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}
