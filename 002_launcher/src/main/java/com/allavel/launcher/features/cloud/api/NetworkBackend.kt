/*
 * Declares suspend operations for a server's network, split by key: allocation calls take a string
 * server id plus an allocation id, while Minecraft, web and custom domain calls take a numeric id.
 */
package com.allavel.launcher.features.cloud.api

/** Allocation and domain verbs for a server's network. */
interface NetworkBackend {
    suspend fun allocations(id: String): AllocationList
    suspend fun addAllocation(id: String)
    suspend fun makePrimary(id: String, allocId: String)
    suspend fun setAlias(id: String, allocId: String, alias: String)
    suspend fun removeAllocation(id: String, allocId: String)

    suspend fun mcDomain(numericId: Long): McDomain
    suspend fun checkMcSubdomain(numericId: Long, sub: String): SubdomainCheck
    suspend fun setMcSubdomain(numericId: Long, sub: String): String?
    suspend fun webDomain(numericId: Long): WebDomain
    suspend fun setWebSubdomain(numericId: Long, sub: String): String?
    suspend fun customDomains(numericId: Long): CustomDomains
    /**
     * Unlike removeCustomDomain, this returns the resulting CustomDomain rather than nothing.
     */
    suspend fun addCustomDomain(numericId: Long, domain: String): CustomDomain
    suspend fun removeCustomDomain(numericId: Long, domain: String)
}
