package com.allavel.launcher.core.storage

/**
 * Key-value storage for secrets. Values are small strings.
 */
interface SecretStore {

    /**
     * A null result means no value is available for key.
     */
    fun get(key: String): String?

    fun put(key: String, value: String)

    fun delete(key: String)
}
