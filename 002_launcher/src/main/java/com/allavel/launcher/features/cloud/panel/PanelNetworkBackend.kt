package com.allavel.launcher.features.cloud.panel

import com.allavel.launcher.features.cloud.api.Allocation
import com.allavel.launcher.features.cloud.api.AllocationList
import com.allavel.launcher.features.cloud.api.ApiPath
import com.allavel.launcher.features.cloud.api.CustomDomain
import com.allavel.launcher.features.cloud.api.CustomDomains
import com.allavel.launcher.features.cloud.api.McDomain
import com.allavel.launcher.features.cloud.api.NetworkBackend
import com.allavel.launcher.features.cloud.api.SubdomainCheck
import com.allavel.launcher.features.cloud.api.WebDomain
import com.allavel.launcher.features.cloud.api.bool
import com.allavel.launcher.features.cloud.api.int
import com.allavel.launcher.features.cloud.api.obj
import com.allavel.launcher.features.cloud.api.string

import io.ktor.http.HttpMethod

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * [NetworkBackend] backed by the panel API.
 *
 * Supports allocations (list, add, make primary, set alias, remove).
 * Minecraft / web subdomains and custom domains are not available on a panel, so those throw an UnsupportedOperationException.
 */
class PanelNetworkBackend(private val panel: PanelApi) : NetworkBackend {

    private fun alloc(id: String, vararg rest: String): ApiPath = panel.server(id, "network", "allocations", *rest)

    override suspend fun allocations(id: String): AllocationList {
        val raw = panel.getJson(alloc(id))
        // The allocation limit sits in `meta`, under `allocation_limit` or `limit`.
        val meta = (raw as? JsonObject)?.obj("meta")
        // `limit` stays null when `meta` is absent or has neither key.
        val limit = meta?.int("allocation_limit") ?: meta?.int("limit")
        val list = PanelJson.list(raw, "allocations").mapNotNull {
            // Entries without an `id` are dropped, since every later call needs it as a path
            // segment.
            val id = it.string("id") ?: return@mapNotNull null
            // Prefer a non-blank `ip_alias` over the raw `ip`.
            val ip = it.string("ip_alias").takeUnless { a -> a.isNullOrBlank() } ?: it.string("ip") ?: ""
            // A missing port becomes 0 rather than dropping the entry.
            val port = it.int("port") ?: 0
            // `isDefault` is true only when `is_default` is literally true; a missing or null
            // value counts as false. `address` joins ip and port as "$ip:$port", so port 25565
            // gives an address ending in ":25565".
            Allocation(
                id = id,
                ip = ip,
                port = port,
                // The alias is kept in the `notes` field.
                alias = it.string("notes")?.takeIf { s -> s.isNotBlank() },
                isDefault = it.bool("is_default") == true,
                address = if (ip.isNotBlank()) "$ip:$port" else null,
            )
        }
        return AllocationList(list, limit)
    }

    override suspend fun addAllocation(id: String) { panel.send(HttpMethod.Post, alloc(id)) }

    override suspend fun makePrimary(id: String, allocId: String) {
        // `allocId` goes through `PanelJson.requireIdentifier` before it is used as a path
        // segment; `removeAllocation` and `setAlias` do the same.
        panel.send(HttpMethod.Post, alloc(id, PanelJson.requireIdentifier(allocId), "primary"))
    }

    override suspend fun setAlias(id: String, allocId: String, alias: String) {
        // Store the alias in `notes`, trimmed and capped at 255 characters.
        panel.send(
            HttpMethod.Post,
            alloc(id, PanelJson.requireIdentifier(allocId)),
            buildJsonObject { put("notes", alias.trim().take(255)) },
        )
    }

    override suspend fun removeAllocation(id: String, allocId: String) {
        panel.send(HttpMethod.Delete, alloc(id, PanelJson.requireIdentifier(allocId)))
    }

    // `subdomains` & `custom domains` are Cloud-only; not available on a panel.
    private fun cloudOnly(what: String): Nothing = throw UnsupportedOperationException("$what are not available through the panel")
    override suspend fun mcDomain(numericId: Long): McDomain = cloudOnly("Minecraft subdomains")
    override suspend fun checkMcSubdomain(numericId: Long, sub: String): SubdomainCheck = cloudOnly("Minecraft subdomains")
    override suspend fun setMcSubdomain(numericId: Long, sub: String): String = cloudOnly("Minecraft subdomains")
    override suspend fun webDomain(numericId: Long): WebDomain = cloudOnly("Web subdomains")
    override suspend fun setWebSubdomain(numericId: Long, sub: String): String = cloudOnly("Web subdomains")
    override suspend fun customDomains(numericId: Long): CustomDomains = cloudOnly("Custom domains")
    override suspend fun addCustomDomain(numericId: Long, domain: String): CustomDomain = cloudOnly("Custom domains")
    /**
     * The `Nothing` return type means this call never completes normally.
     */
    override suspend fun removeCustomDomain(numericId: Long, domain: String): Nothing = cloudOnly("Custom domains")
}
