package com.allavel.launcher.auth.allavel

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/** PKCE (RFC 7636) values: a random verifier, its S256 challenge, and a random `state`. */
object Pkce {
    private val random = SecureRandom()

    private fun randomUrlSafe(bytes: Int): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

    /** 32 random bytes, base64url without padding (43 characters). */
    fun verifier(): String = randomUrlSafe(32)

    fun state(): String = randomUrlSafe(16)

    /** base64url (no padding) of the SHA-256 of [verifier]; URL-safe as it is. */
    fun challenge(verifier: String): String =
        Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
}
