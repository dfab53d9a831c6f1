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
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The per-install EC P-256 device proof key, cached in [SecretStore] under [SECRET_KEY].
 *
 * Keys are persisted as base64 PKCS#8 (private) / X.509 (public). The coordinate format
 * (`x`/`y`, always 32-byte big-endian fixed-width) comes from the live [ECPublicKey]'s
 * `affineX`/`affineY`, normalized every time [x]/[y] are read.
 */
class XboxDeviceKey(
    /** The device key's UUID. */
    val id: UUID,
    val keyPair: KeyPair,
) {
    /**
     * This cast throws unless the pair is EC, so a non-EC key fails at construction.
     */
    private val publicKey = keyPair.public as ECPublicKey

    /** URL-safe base64 (no padding) big-endian X coordinate, always 32 bytes (the P-256 field size). */
    val x: String get() = b64url(fixed32(publicKey.w.affineX))

    /** URL-safe base64 (no padding) big-endian Y coordinate, always 32 bytes. */
    val y: String get() = b64url(fixed32(publicKey.w.affineY))

    /** The public half as an EC JWK. */
    fun proofKey(): JsonObject = buildJsonObject {
        put("kty", "EC")
        put("x", x)
        put("y", y)
        put("crv", "P-256")
        put("alg", "ES256")
        put("use", "sig")
    }

    /** `{"id":…,"privateKey":<b64 PKCS#8>}` with `publicKey` (X.509, base64) alongside it. */
    fun serialize(): String = launcherJson.encodeToString(
        Stored.serializer(),
        Stored(
            id = id.toString(),
            privateKey = b64(keyPair.private.encoded),
            publicKey = b64(keyPair.public.encoded),
        ),
    )

    @Serializable
    private data class Stored(val id: String, val privateKey: String, val publicKey: String)

    companion object {
        const val SECRET_KEY: String = "msa.xbox-device-key"

        /** A fresh EC P-256 key under a random [UUID]. */
        fun generate(): XboxDeviceKey {
            // secp256r1 is the standard name for P-256, matching "crv" in proofKey.
            val generator = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
            return XboxDeviceKey(UUID.randomUUID(), generator.generateKeyPair())
        }

        // Any failure yields null instead of an exception: bad JSON, bad base64, an unparseable
        // key spec or a bad UUID. loadOrCreate then generates a new key and overwrites the stored
        // one.
        fun deserialize(text: String): XboxDeviceKey? = runCatching {
            val parsed = launcherJson.decodeFromString<Stored>(text)
            val factory = KeyFactory.getInstance("EC")
            // This uses the standard (not URL-safe) decoder to match b64, which serialize writes
            // with.
            val privateKey = factory.generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(parsed.privateKey)))
            val publicKey = factory.generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(parsed.publicKey)))
            XboxDeviceKey(UUID.fromString(parsed.id), KeyPair(publicKey, privateKey))
        }.getOrNull()

        /** The stored key if one loads, else a fresh one, written back to [secrets]. */
        fun loadOrCreate(secrets: SecretStore): XboxDeviceKey =
            secrets.get(SECRET_KEY)?.let(::deserialize) ?: generate().also { secrets.put(SECRET_KEY, it.serialize()) }

        /** Big-endian, fixed 32-byte (= P-256 field-size) encoding of a coordinate `BigInteger`. */
        internal fun fixed32(value: BigInteger): ByteArray {
            // A coordinate with leading zero bytes comes out shorter. For example, 31 bytes gets
            // one zero byte added on the left so x and y stay fixed-width.
            val bytes = value.toByteArray()
            return when {
                bytes.size == 32 -> bytes
                // BigInteger.toByteArray is two's complement, so a coordinate whose top bit is set
                // gains a leading 0x00 and comes out as 33 bytes. Keeping the last 32 drops only
                // that byte.
                bytes.size > 32 -> bytes.copyOfRange(bytes.size - 32, bytes.size) // sign byte, if present
                else -> ByteArray(32 - bytes.size) + bytes
            }
        }

        private fun b64url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        private fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
    }
}
