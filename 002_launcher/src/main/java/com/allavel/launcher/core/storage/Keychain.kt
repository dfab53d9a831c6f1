package com.allavel.launcher.core.storage

import com.github.javakeyring.Keyring
import com.github.javakeyring.PasswordAccessException

/** The slice of the OS keyring we use. */
interface Keychain {
    fun get(service: String, key: String): String?
    fun set(service: String, key: String, value: String)
    fun delete(service: String, key: String)

    /** Wraps the real OS keyring, mapping a [PasswordAccessException] on read to null. */
    class JavaKeyring(private val keyring: Keyring) : Keychain {
        override fun get(service: String, key: String): String? = try {
            keyring.getPassword(service, key)
        } catch (_: PasswordAccessException) {
            null
        }

        override fun set(service: String, key: String, value: String) {
            keyring.setPassword(service, key, value)
        }

        // Unlike get, a PasswordAccessException from deletePassword propagates here;
        // KeychainSecretStore.delete treats it as an already-missing entry.
        override fun delete(service: String, key: String) {
            keyring.deletePassword(service, key)
        }
    }
}
