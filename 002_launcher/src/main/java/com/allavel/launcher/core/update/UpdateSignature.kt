package com.allavel.launcher.core.update

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Verifies detached Ed25519 signatures over the update information.
 *
 * The public key is compiled in.
 */
object UpdateSignature {

    /** X.509 SubjectPublicKeyInfo, base64. */
    const val PUBLIC_KEY =
        "MCowBQYDK2VwAyEAHB5jPJlbagLJ3tdiqr/uoEfvPR0qHXONY7QxEUSuZ3A="

    /**
     * True when [signatureBase64] is a valid Ed25519 signature over [bytes]. Never throws.
     *
     * An absent, empty, or malformed signature is `false`.
     */
    fun verify(bytes: ByteArray, signatureBase64: String?, publicKeyBase64: String = PUBLIC_KEY): Boolean =
        runCatching {
            // runCatching is inline, so this return leaves verify itself with false; null and
            // blank signatures stop here.
            val sig = signatureBase64?.trim()?.ifEmpty { null } ?: return false
            // Malformed base64 throws here and becomes false through getOrDefault.
            val raw = Base64.getDecoder().decode(sig)
            // A detached Ed25519 signature is exactly 64 bytes; anything else cannot verify.
            if (raw.size != 64) return false

            val key = publicKey(publicKeyBase64)
            val verifier = Signature.getInstance("Ed25519").apply {
                initVerify(key)
                update(bytes)
            }
            verifier.verify(raw)
        }.getOrDefault(false)

    /**
     * Throws on malformed base64 or a non-Ed25519 key; only verify turns that into false.
     */
    fun publicKey(base64: String): PublicKey =
        KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(base64.trim())))
}
