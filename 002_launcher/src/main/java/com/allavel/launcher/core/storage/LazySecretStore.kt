package com.allavel.launcher.core.storage

/**
 * Defers constructing the real [SecretStore] to the first secret access. The factory must never
 * re-enter this store.
 */
class LazySecretStore(create: () -> SecretStore) : SecretStore {
    /**
     * The default lazy is synchronized, so concurrent first calls build the store only once.
     */
    private val delegate by lazy(create)
    override fun get(key: String): String? = delegate.get(key)
    override fun put(key: String, value: String) = delegate.put(key, value)
    override fun delete(key: String) = delegate.delete(key)
}
