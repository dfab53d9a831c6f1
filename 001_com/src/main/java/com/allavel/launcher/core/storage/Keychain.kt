package com.allavel.launcher.core.storage

import com.github.javakeyring.Keyring
import com.github.javakeyring.PasswordAccessException

/** Secret storage in the OS keychain. Injectable so its users are testable. */
interface Keychain {
    fun get(service: String, key: String): String?

    fun set(service: String, key: String, value: String)

    fun delete(service: String, key: String)

    /**
     * Backed by the OS keychain via java-keyring — Keychain on macOS, Credential Manager on
     * Windows, Secret Service (libsecret) on Linux.
     */
    class JavaKeyring(private val keyring: Keyring) : Keychain {
        override fun get(service: String, key: String): String? =
            try {
                // A missing entry and a refused read both come back as null.
                keyring.getPassword(service, key)
            } catch (e: PasswordAccessException) {
                null
            }

        // Only get catches PasswordAccessException; set and delete let it reach the caller.
        override fun set(service: String, key: String, value: String) = keyring.setPassword(service, key, value)

        override fun delete(service: String, key: String) = keyring.deletePassword(service, key)
    }
}
