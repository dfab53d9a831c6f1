package com.allavel.launcher.features.hosting.tunnel

import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.core.storage.SecretStore
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The anonymous device identity.
 *
 * It is an **Ed25519 keypair**, and that is the whole identity. The keypair is generated once and
 * kept in the [SecretStore]; a stored entry that can't be read back is replaced by a fresh one.
 */
class AnonymousDevice(private val secrets: SecretStore) {

    private val lock = Any()

    @Serializable
    private data class Stored(
        @SerialName("private_key") val privateKey: String,  // PKCS#8, base64
        @SerialName("public_key") val publicKey: String,   // raw 32 bytes, base64url
        @SerialName("device_id") val deviceId: String? = null,
    )

    /**
     * Runs under lock so two callers can't each generate and store a different keypair. An entry
     * that fails to decode, or whose private key won't parse, is overwritten by a fresh keypair,
     * which drops any stored deviceId.
     */
    private fun load(): Stored = synchronized(lock) {
        secrets.get(KEY)?.let { json ->
            val existing = runCatching { launcherJson.decodeFromString(Stored.serializer(), json) }.getOrNull()
            if (existing != null && runCatching { privateKey(existing) }.isSuccess) return@synchronized existing
        }
        generate().also { secrets.put(KEY, launcherJson.encodeToString(Stored.serializer(), it)) }
    }

    private fun generate(): Stored {
        val kp = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        // X.509 SubjectPublicKeyInfo for Ed25519 is a 12-byte header (OID 1.3.101.112) followed by
        // the raw 32-byte key — i.e. the raw key is the last 32 bytes, unconditionally.
        val raw = kp.public.encoded.copyOfRange(kp.public.encoded.size - 32, kp.public.encoded.size)
        // A fresh identity has no deviceId until one is set.
        return Stored(
            privateKey = Base64.getEncoder().encodeToString(kp.private.encoded),
            publicKey = DeviceSignature.base64Url(raw),
        )
    }

    private fun privateKey(stored: Stored): java.security.PrivateKey =
        KeyFactory.getInstance("Ed25519").generatePrivate(
            PKCS8EncodedKeySpec(Base64.getDecoder().decode(stored.privateKey)),
        )

    /** The raw public key, base64url-encoded. */
    val publicKey: String get() = load().publicKey

    /** The stored device id, or null if none has been set. */
    var deviceId: String?
        get() = load().deviceId
        set(value) = synchronized(lock) {
            // The read-modify-write stays inside lock so concurrent setters can't lose each
            // other's update; the nested load() re-enters the same monitor.
            secrets.put(KEY, launcherJson.encodeToString(Stored.serializer(), load().copy(deviceId = value)))
        }

    /** Sign [message] with the device key. */
    fun sign(message: ByteArray): ByteArray {
        val sig = Signature.getInstance("Ed25519")
        // The key is parsed from the store on every call and never cached.
        sig.initSign(privateKey(load()))
        sig.update(message)
        return sig.sign()
    }

    companion object {
        const val KEY = "hosting.allavel-relay.anonymous-device"
    }
}
