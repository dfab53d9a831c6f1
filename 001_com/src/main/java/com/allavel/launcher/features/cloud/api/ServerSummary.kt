/*
 * Turns one server object from the cloud API's JSON into an immutable ServerSummary. The parse
 * method reads the top-level object and its nested limits, feature_limits, egg, node, allocation
 * and queue objects. Required text fields get defaults, and optional fields stay null when their
 * value is missing. The apiId, look and ref properties are not stored: they are computed from the
 * parsed fields each time they are read.
 */
package com.allavel.launcher.features.cloud.api

import kotlinx.serialization.json.JsonObject

/** A server as returned by the cloud API. */
data class ServerSummary(
    val id: Long?,
    val uuid: String,
    val identifier: String,
    val name: String,
    val description: String,
    val status: String,
    val state: String,
    val suspended: Boolean,
    val paid: Boolean,
    val tierBadge: String?,
    val billingType: String,
    val hourlyCostUsd: Double?,
    val monthlyCostUsd: Double?,
    val memoryMb: Int?,
    val cpuPercent: Int?,
    val diskMb: Int?,
    val allocationLimit: Int?,
    val databaseLimit: Int?,
    val backupLimit: Int?,
    val address: String?,
    val region: String?,
    val nodeName: String?,
    val nodeOnline: Boolean?,
    val eggId: Int?,
    val eggName: String?,
    val eggCategory: String?,
    val autoShutdownAt: String?,
    val queuePosition: Int?,
    val queueEtaSeconds: Int?,
    val createdAt: String?,
    /** Custom subdomain, if any. */
    val subdomain: String? = null,
    /** Seconds left before the idle auto-stop. */
    val idleSecondsRemaining: Int? = null,
    /** Node error message, if any. */
    val nodeError: String? = null,
) {
    /** Numeric id as text; falls back to uuid. */
    val apiId: String get() = id?.toString() ?: uuid
    /**
     * Computed on every read from state and suspended, so it always matches the current values of
     * those two fields.
     */
    val look: ServerLook get() = ServerLook.of(state, suspended)
    /**
     * Bundles the identifiers used to address this server; with id null and uuid "abc", the first
     * value is "abc".
     */
    val ref: ServerRef get() = ServerRef(apiId, uuid, id, identifier)

    companion object {
        // Required strings become empty text when missing. state falls back to status, then to
        // "offline", and is lowercased, so "Running" becomes "running". billingType defaults to
        // "quota". suspended and paid are true only when the value is true.
        fun parse(s: JsonObject): ServerSummary {
            val limits = s.obj("limits")
            val features = s.obj("feature_limits")
            val egg = s.obj("egg")
            val node = s.obj("node")
            // queue_info is preferred; the object under queue is read only when queue_info yields
            // null.
            val queue = s.obj("queue_info") ?: s.obj("queue")
            // region falls back to the node's region. queuePosition is kept unless in_queue is
            // explicitly false: with in_queue absent and position 3 it is 3, and with in_queue
            // false it is null. queueEtaSeconds is read either way.
            return ServerSummary(
                id = s.long("id"),
                uuid = s.string("uuid").orEmpty(),
                identifier = s.string("identifier").orEmpty(),
                name = s.string("name").orEmpty(),
                description = s.string("description").orEmpty(),
                status = s.string("status").orEmpty(),
                state = (s.string("state") ?: s.string("status") ?: "offline").lowercase(),
                suspended = s.bool("suspended") == true,
                paid = s.bool("paid") == true,
                tierBadge = s.string("tier_badge"),
                billingType = s.string("billing_type") ?: "quota",
                hourlyCostUsd = s.double("hourly_cost_usd"),
                monthlyCostUsd = s.double("monthly_cost_usd"),
                memoryMb = limits?.int("memory_mb"),
                cpuPercent = limits?.int("cpu_percent"),
                diskMb = limits?.int("disk_mb"),
                allocationLimit = features?.int("allocations"),
                databaseLimit = features?.int("databases"),
                backupLimit = features?.int("backups"),
                address = s.obj("allocation")?.string("connection_address"),
                region = s.string("region") ?: node?.string("region"),
                nodeName = node?.string("name"),
                nodeOnline = node?.bool("is_online"),
                eggId = egg?.int("id"),
                eggName = egg?.string("name"),
                eggCategory = egg?.string("category"),
                autoShutdownAt = s.string("auto_shutdown_at"),
                queuePosition = if (queue?.bool("in_queue") != false) queue?.int("position") else null,
                queueEtaSeconds = queue?.int("eta_seconds"),
                createdAt = s.string("created_at"),
                subdomain = s.string("subdomain"),
                idleSecondsRemaining = s.int("idle_seconds_remaining"),
                nodeError = s.string("node_error"),
            )
        }
    }
}
