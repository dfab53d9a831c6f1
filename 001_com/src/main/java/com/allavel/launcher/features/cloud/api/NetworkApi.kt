/*
 * Maps server networking calls onto CloudClient requests and turns the JSON replies into model
 * objects. Allocation routes are built by ServersApi.path from the string server id, while domain
 * routes go through panel with the numeric id. Reads fill absent fields with defaults such as
 * empty text, zero, "none" or "pending". Writes normalise input and check hostnames with regexes
 * before anything is sent.
 */
package com.allavel.launcher.features.cloud.api

import io.ktor.http.HttpMethod
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Allocations, subdomains and custom domains of a server. */
class NetworkApi(private val client: CloudClient) : NetworkBackend {

    override suspend fun allocations(id: String): AllocationList {
        val o = client.get(ServersApi.path(id, "allocations"))
        val primary = o.string("primary_allocation_id")
        // An allocation counts as primary if its own is_primary flag is true or if its id equals
        // the top-level primary_allocation_id, so either form of reply marks it. The host is taken
        // from ip, then from host.
        val items = o.array("allocations").objects().map {
            val aid = it.string("id") ?: ""
            Allocation(
                id = aid,
                host = it.string("ip") ?: it.string("host") ?: "",
                port = it.int("port") ?: 0,
                alias = it.string("alias"),
                primary = it.bool("is_primary") == true || aid == primary,
                address = it.string("connection_address"),
            )
        }
        // The limit stays null when the reply has none.
        return AllocationList(items, o.int("limit"))
    }

    override suspend fun addAllocation(id: String) {
        client.send(HttpMethod.Post, ServersApi.path(id, "allocations"))
    }

    override suspend fun makePrimary(id: String, allocId: String) {
        client.send(
            HttpMethod.Post,
            ServersApi.path(id, "allocations", allocId),
            buildJsonObject { put("action", "primary") },
        )
    }

    override suspend fun setAlias(id: String, allocId: String, alias: String) {
        // An empty alias skips the pattern. Any other alias must be 1 to 253 lowercase letters,
        // digits, dots or hyphens. Nothing is lowercased here, so "My.Host" fails with
        // IllegalArgumentException before any request is made.
        require(alias.isEmpty() || Regex("^[a-z0-9.-]{1,253}$").matches(alias)) { "Bad hostname" }
        client.send(
            HttpMethod.Patch,
            ServersApi.path(id, "allocations", allocId),
            buildJsonObject { put("alias", alias) },
        )
    }

    override suspend fun removeAllocation(id: String, allocId: String) {
        client.send(HttpMethod.Delete, ServersApi.path(id, "allocations", allocId))
    }

    // ── Routes keyed by the numeric server id ───────────────────────────────
    private fun panel(numericId: Long, rest: String) = apiPath("servers", numericId.toString(), rest)

    override suspend fun mcDomain(numericId: Long): McDomain {
        val o = client.get(panel(numericId, "mc-domain"))
        return McDomain(
            subdomain = o.string("subdomain") ?: "",
            domain = o.string("domain") ?: "",
            status = o.string("status") ?: "none",
            baseDomain = o.string("base_domain") ?: "",
            error = o.string("error"),
        )
    }

    override suspend fun checkMcSubdomain(numericId: Long, sub: String): SubdomainCheck {
        // The name is trimmed, lowercased and cut to 63 characters, so " MyServer " is checked as
        // "myserver". Available is true only when the reply field is literally true.
        val r = client.get(panel(numericId, "mc-domain"),
            listOf("check" to sub.trim().lowercase().take(63)))
        return SubdomainCheck(r.bool("available") == true, r.string("domain"), r.string("error"))
    }

    /**
     * This uses the same normalisation as checkMcSubdomain, so a name that passed the check is
     * saved in the same form.
     */
    override suspend fun setMcSubdomain(numericId: Long, sub: String): String? =
        client.postMessage(panel(numericId, "mc-domain"),
            buildJsonObject { put("subdomain", sub.trim().lowercase().take(63)) })

    override suspend fun webDomain(numericId: Long): WebDomain {
        val o = client.get(panel(numericId, "web-domain"))
        return WebDomain(
            isWebServer = o.bool("is_web_server") == true,
            subdomain = o.string("subdomain") ?: "",
            domain = o.string("domain") ?: "",
            url = o.string("url") ?: "",
            status = o.string("tunnel_status") ?: "none",
            baseDomain = o.string("base_domain") ?: "",
        )
    }

    override suspend fun setWebSubdomain(numericId: Long, sub: String): String? =
        client.postMessage(panel(numericId, "web-domain"),
            buildJsonObject { put("subdomain", sub.trim().lowercase().take(63)) })

    /**
     * Max falls back to 3 when the reply omits it.
     */
    override suspend fun customDomains(numericId: Long): CustomDomains {
        val o = client.get(panel(numericId, "custom-domain"))
        return CustomDomains(
            eligible = o.bool("eligible") == true,
            domains = o.array("domains").objects().map(::parseCustom),
            max = o.int("max") ?: 3,
        )
    }

    override suspend fun addCustomDomain(numericId: Long, domain: String): CustomDomain {
        val d = domain.trim().lowercase()
        // The lookahead bounds the whole name to 3 to 253 characters. One or more dot-ended labels
        // of up to 63 characters must be followed by an alphabetic ending. " Example.com" becomes
        // "example.com" and passes, while "localhost" has no dot and fails.
        require(Regex("^(?=.{3,253}$)([a-z0-9-]{1,63}\\.)+[a-z]{2,63}$").matches(d)) { "Bad domain" }
        return parseCustom(client.post(panel(numericId, "custom-domain"), buildJsonObject { put("domain", d) }))
    }

    override suspend fun removeCustomDomain(numericId: Long, domain: String) {
        // The domain goes in a query parameter with a null body. It is trimmed and lowercased like
        // in addCustomDomain but is not checked against the pattern.
        client.send(HttpMethod.Delete, panel(numericId, "custom-domain"), null,
            listOf("domain" to domain.trim().lowercase()))
    }

    /**
     * Validation records without a name are dropped. A missing value becomes empty text, so each
     * kept record gives a name to value pair.
     */
    private fun parseCustom(d: JsonObject) = CustomDomain(
        domain = d.string("domain") ?: "",
        cnameTarget = d.string("cnameTarget") ?: "",
        status = d.string("status") ?: "pending",
        sslStatus = d.string("sslStatus") ?: "pending_validation",
        txt = d.array("validationRecords").objects()
            .mapNotNull { r -> r.string("name")?.let { it to (r.string("value") ?: "") } },
    )
}
