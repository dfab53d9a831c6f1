/*
 * Exposes a server's network settings: port allocations, mc and web subdomains, and custom
 * domains. Four Loaders each fetch one of these from the backend. Every change goes through action
 * or actionWithApiMessage and then calls load() on the Loader that owns the changed data, so that
 * data is fetched again. Allocation calls identify the server by apiId, and domain calls by
 * numeric.
 */
package com.allavel.launcher.features.cloud.server

import com.allavel.launcher.features.cloud.api.Allocation
import com.allavel.launcher.features.cloud.api.AllocationList
import com.allavel.launcher.features.cloud.api.CustomDomains
import com.allavel.launcher.features.cloud.api.McDomain
import com.allavel.launcher.features.cloud.api.NetworkBackend
import com.allavel.launcher.features.cloud.api.ServerRef
import com.allavel.launcher.features.cloud.api.SubdomainCheck
import com.allavel.launcher.features.cloud.api.WebDomain
import com.allavel.launcher.features.cloud.ui.ActionResult
import com.allavel.launcher.features.cloud.ui.Loader
import com.allavel.launcher.features.cloud.ui.action
import com.allavel.launcher.features.cloud.ui.actionWithApiMessage
import kotlinx.coroutines.CoroutineScope

/**
 * The scope is not stored; it is only handed to the Loaders.
 */
class NetworkViewModel(
    private val api: NetworkBackend,
    private val server: ServerRef,
    scope: CoroutineScope,
) {
    val allocations: Loader<AllocationList> = Loader(scope) { api.allocations(server.apiId) }
    val mcDomain: Loader<McDomain> = Loader(scope) { api.mcDomain(server.numeric) }
    val webDomain: Loader<WebDomain> = Loader(scope) { api.webDomain(server.numeric) }
    val custom: Loader<CustomDomains> = Loader(scope) { api.customDomains(server.numeric) }

    /**
     * The reload in also runs only after action has returned, so the list is fetched again once
     * the backend call has finished.
     */
    suspend fun addPort(): ActionResult = action {
        api.addAllocation(server.apiId)
    }.also { allocations.load() }

    suspend fun makePrimary(a: Allocation): ActionResult = action {
        api.makePrimary(server.apiId, a.id)
    }.also { allocations.load() }

    // El alias se envía recortado y en minúsculas.
    suspend fun setAlias(a: Allocation, alias: String): ActionResult = action {
        api.setAlias(server.apiId, a.id, alias.trim().lowercase())
    }.also { allocations.load() }

    suspend fun removePort(a: Allocation): ActionResult = action {
        api.removeAllocation(server.apiId, a.id)
    }.also { allocations.load() }

    // ── Subdominios.
    suspend fun checkMc(sub: String): SubdomainCheck = api.checkMcSubdomain(server.numeric, sub)

    /**
     * checkMc above is called directly, with no wrapper and no reload, whereas saving goes through
     * actionWithApiMessage and then refreshes mcDomain.
     */
    suspend fun saveMc(sub: String): ActionResult =
        actionWithApiMessage { api.setMcSubdomain(server.numeric, sub) }.also { mcDomain.load() }

    suspend fun saveWeb(sub: String): ActionResult =
        actionWithApiMessage { api.setWebSubdomain(server.numeric, sub) }.also { webDomain.load() }

    // ── Dominios personalizados.
    suspend fun addCustom(domain: String): ActionResult =
        action { api.addCustomDomain(server.numeric, domain) }.also { custom.load() }

    /**
     * Unlike setAlias, the domain is passed exactly as given, without trimming or lowercasing.
     */
    suspend fun removeCustom(domain: String): ActionResult =
        action { api.removeCustomDomain(server.numeric, domain) }.also { custom.load() }
}
