/*
 * Maps the panel's server allocation endpoints onto NetworkBackend. Every allocation call builds
 * its path through alloc, which passes the server id, the segments network and allocations, and
 * any per-allocation segments to panel.server. Reads go through panel.getJson and PanelJson.list,
 * and writes go through panel.send with POST or DELETE. The notes field carries the alias both
 * ways: setAlias writes it and allocations reads it back. The domain methods throw at once.
 */
package com.allavel.launcher.features.cloud.panel

import androidx.compose.runtime.internal.StabilityInferred

import com.allavel.launcher.features.cloud.api.Allocation
import com.allavel.launcher.features.cloud.api.AllocationList
import com.allavel.launcher.features.cloud.api.ApiPath
import com.allavel.launcher.features.cloud.api.bool
import com.allavel.launcher.features.cloud.api.int_
import com.allavel.launcher.features.cloud.api.obj
import com.allavel.launcher.features.cloud.api.string
import com.allavel.launcher.features.cloud.api.CustomDomain
import com.allavel.launcher.features.cloud.api.CustomDomains
import com.allavel.launcher.features.cloud.api.McDomain
import com.allavel.launcher.features.cloud.api.NetworkBackend
import com.allavel.launcher.features.cloud.api.SubdomainCheck
import com.allavel.launcher.features.cloud.api.WebDomain

import io.ktor.http.HttpMethod

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** [NetworkBackend] over the panel — allocations only. Minecraft/web/custom subdomains are
 *  Cloud-only and throw [UnsupportedOperationException] here. */
class PanelNetworkBackend(private val panel: PanelApi) : NetworkBackend {
    private fun alloc(id: String, vararg rest: String) = panel.server(id, "network", "allocations", *rest)

    override suspend fun allocations(id: String): AllocationList {
        val raw = panel.getJson(alloc(id))
        // The limit comes from meta.allocation_limit, or from meta.limit when that is absent. It
        // is null when the response is not an object, has no meta, or neither key holds an int.
        val limit = (raw as? JsonObject)?.obj("meta")?.let { it.int_("allocation_limit") ?: it.int_("limit") }
        val list = PanelJson.list(raw, "allocations").mapNotNull { a ->
            val aid = a.string("id") ?: return@mapNotNull null
            val ip = a.string("ip_alias")?.takeIf { s -> s.isNotBlank() } ?: a.string("ip") ?: ""
            val port = a.int_("port") ?: 0
            // Only an explicit is_default of true marks an entry primary, and blank notes become a
            // null alias.
            Allocation(
                id = aid, host = ip, port = port, alias = a.string("notes")?.takeIf { s -> s.isNotBlank() },
                primary = a.bool("is_default") == true,
                address = if (ip.isNotBlank()) "$ip:$port" else null,
            )
        }
        return AllocationList(list, limit)
    }
    override suspend fun addAllocation(id: String) {
        // This sends a POST with no body to the bare collection path.
        panel.send(HttpMethod.Post, alloc(id))
    }
    override suspend fun makePrimary(id: String, allocId: String) {
        panel.send(HttpMethod.Post, alloc(id, PanelJson.requireIdentifier(allocId), "primary"))
    }
    override suspend fun setAlias(id: String, allocId: String, alias: String) {
        // The alias is trimmed and cut to 255 characters before it is stored as notes.
        panel.send(
            HttpMethod.Post,
            alloc(id, PanelJson.requireIdentifier(allocId)),
            buildJsonObject { put("notes", alias.trim().take(255)) },
        )
    }
    override suspend fun removeAllocation(id: String, allocId: String) {
        panel.send(HttpMethod.Delete, alloc(id, PanelJson.requireIdentifier(allocId)))
    }

    // Cloud-only surfaces — always throw in panel mode.
    private fun cloudOnly(what: String): Nothing = throw UnsupportedOperationException("$what are not available through the panel")
    /**
     * Because cloudOnly returns Nothing, one helper fits every return type; for example, it throws
     * "Custom domains are not available through the panel".
     */
    override suspend fun mcDomain(numericId: Long): McDomain = cloudOnly("Minecraft subdomains")
    override suspend fun checkMcSubdomain(numericId: Long, sub: String): SubdomainCheck = cloudOnly("Minecraft subdomains")
    override suspend fun setMcSubdomain(numericId: Long, sub: String): String = cloudOnly("Minecraft subdomains")
    override suspend fun webDomain(numericId: Long): WebDomain = cloudOnly("Web subdomains")
    override suspend fun setWebSubdomain(numericId: Long, sub: String): String = cloudOnly("Web subdomains")
    override suspend fun customDomains(numericId: Long): CustomDomains = cloudOnly("Custom domains")
    override suspend fun addCustomDomain(numericId: Long, domain: String): CustomDomain = cloudOnly("Custom domains")
    override suspend fun removeCustomDomain(numericId: Long, domain: String) = cloudOnly("Custom domains")
}
