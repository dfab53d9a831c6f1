package com.allavel.launcher.features.hosting.tunnel

import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.core.storage.SecretStore
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * The anonymous tunnel’s device identity: a raw Ed25519 key pair generated
 * on demand and held in [SecretStore]. A stored pair whose private key no
 * longer parses is replaced by a freshly generated one.
 */
class AnonymousDevice(private val secrets: SecretStore) {

    @Serializable
    private data class Stored(
        @SerialName("private_key") val privateKey: String,
        @SerialName("public_key") val publicKey: String,
        @SerialName("device_id") val deviceId: String? = null,
    )

    private val lock = Any()

    /**
     * Holding the lock means concurrent first calls store one pair, not two. A stored pair is
     * dropped when its JSON fails to decode or its private key fails to parse, and the new pair
     * has no device id.
     */
    private fun load(): Stored = synchronized(lock) {
        secrets.get(KEY)?.let { raw ->
            runCatching { launcherJson.decodeFromString<Stored>(raw) }
                .getOrNull()?.takeIf { runCatching { privateKey(it) }.isSuccess }
        } ?: generate().also { secrets.put(KEY, launcherJson.encodeToString(it)) }
    }

    private fun generate(): Stored {
        val kp = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        // The X.509 encoding ends with the 32-byte raw key, so only that tail is kept, which is 43
        // base64url characters.
        val pub = kp.public.encoded.copyOfRange(kp.public.encoded.size - 32, kp.public.encoded.size)
        // Standard Base64 here, not base64url, to match the decoder in privateKey.
        val priv = java.util.Base64.getEncoder().encodeToString(kp.private.encoded)
        return Stored(
            privateKey = priv,
            publicKey = DeviceSignature.base64Url(pub),
        )
    }

    private fun privateKey(stored: Stored): PrivateKey =
        KeyFactory.getInstance("Ed25519")
            .generatePrivate(PKCS8EncodedKeySpec(java.util.Base64.getDecoder().decode(stored.privateKey)))

    val publicKey: String get() = load().publicKey

    /** The device id stored alongside the key pair. */
    var deviceId: String? get() = load().deviceId
        set(value) = synchronized(lock) { secrets.put(KEY, launcherJson.encodeToString(load().copy(deviceId = value))) }

    /**
     * The key is read again from SecretStore on every call, so a replaced pair is used at once.
     */
    fun sign(message: ByteArray): ByteArray =
        Signature.getInstance("Ed25519").run {
            initSign(privateKey(load()))
            update(message)
            sign()
        }

    companion object {
        const val KEY = "hosting.allavel-relay.anonymous-device"
    }
}
