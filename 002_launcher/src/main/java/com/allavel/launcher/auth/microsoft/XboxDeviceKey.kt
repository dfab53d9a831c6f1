package com.allavel.launcher.auth.microsoft

import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.core.storage.SecretStore
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The launcher's Xbox (proof-of-possession) device identity: a P-256 keypair plus a stable
 * per-install UUID.
 *
 * The proof key is used both to register the device (`device/authenticate`) and to sign
 * token requests (see [XboxRequestSigner]). The keypair is persisted via [SecretStore].
 *
 * The private key is stored as PKCS#8 (base64) and the public key as X.509 (base64); both are
 * restored through `KeyFactory`.
 *
 * JWK coordinates are the P-256 affine x/y each fixed to exactly 32 bytes then
 * base64url-encoded **without padding**.
 */
class XboxDeviceKey(
    val id: UUID,
    val keyPair: KeyPair,
) {
    /**
     * The cast requires an EC public key, so constructing this class with any other key type
     * throws ClassCastException.
     */
    private val publicKey = keyPair.public as ECPublicKey

    /** base64url, no padding, fixed 32 bytes (P-256 x coordinate). */
    val x: String get() = b64url(fixed32(publicKey.w.affineX))

    /** base64url, no padding, fixed 32 bytes (P-256 y coordinate). */
    val y: String get() = b64url(fixed32(publicKey.w.affineY))

    /**
     * The `ProofKey` JWK object:
     * `{ kty, x, y, crv, alg, use }`.
     */
    fun proofKey(): JsonObject = buildJsonObject {
        put("kty", "EC")
        put("x", x)
        put("y", y)
        put("crv", "P-256")
        put("alg", "ES256")
        put("use", "sig")
    }

    /** Serializes id + private key (PKCS#8 base64) + public key (X.509 base64) for storage. */
    fun serialize(): String =
        launcherJson.encodeToString(
            Stored.serializer(),
            Stored(
                id = id.toString(),
                privateKey = b64(keyPair.private.encoded),
                publicKey = b64(keyPair.public.encoded),
            ),
        )

    companion object {
        // Renaming this orphans the stored key, so the next load creates a new identity.
        const val SECRET_KEY = "msa.xbox-device-key"

        /** Generates a fresh P-256 keypair + per-install UUID. */
        fun generate(): XboxDeviceKey {
            // The curve must stay P-256, because proofKey reports crv P-256 and ES256, and fixed32
            // assumes 32-byte coordinates.
            val generator = KeyPairGenerator.getInstance("EC").apply {
                initialize(ECGenParameterSpec("secp256r1"))
            }
            return XboxDeviceKey(UUID.randomUUID(), generator.generateKeyPair())
        }

        // Any failure, such as bad JSON, bad base64, an invalid key spec or a malformed UUID,
        // yields null instead of throwing.
        fun deserialize(text: String): XboxDeviceKey? = runCatching {
            val stored = launcherJson.decodeFromString(Stored.serializer(), text)
            val factory = KeyFactory.getInstance("EC")
            val private = factory.generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(stored.privateKey)))
            val public = factory.generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(stored.publicKey)))
            XboxDeviceKey(UUID.fromString(stored.id), KeyPair(public, private))
        }.getOrNull()

        /** Loads the persisted keypair, generating + persisting one on first use. */
        fun loadOrCreate(secrets: SecretStore): XboxDeviceKey {
            // A stored value that fails to parse is treated like a missing one, so it gets
            // overwritten and the device id changes.
            val existing = secrets.get(SECRET_KEY)?.let(::deserialize)
            if (existing != null) return existing
            val fresh = generate()
            secrets.put(SECRET_KEY, fresh.serialize())
            return fresh
        }

        /** Big integer (a positive P-256 coordinate) → exactly 32 bytes. */
        internal fun fixed32(value: BigInteger): ByteArray {
            // For example, a coordinate with its top bit set encodes as 33 bytes starting with
            // 0x00, while the value 255 encodes as [0x00, 0xFF] and is padded to 32.
            val raw = value.toByteArray() // big-endian, may carry a leading 0x00 sign byte
            return when {
                raw.size == 32 -> raw
                // Only the sign byte is dropped, because P-256 coordinates are below 2^256.
                raw.size > 32 -> raw.copyOfRange(raw.size - 32, raw.size) // leading sign byte
                else -> ByteArray(32 - raw.size) + raw // zero-left-pad
            }
        }

        // Each 32-byte coordinate becomes 43 characters.
        private fun b64url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        // Uses padded standard base64 to match the Base64.getDecoder() calls in deserialize.
        private fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
    }

    /**
     * These property names are the stored JSON keys, so renaming one makes existing entries
     * undecodable.
     */
    @Serializable
    private data class Stored(val id: String, val privateKey: String, val publicKey: String)
}
