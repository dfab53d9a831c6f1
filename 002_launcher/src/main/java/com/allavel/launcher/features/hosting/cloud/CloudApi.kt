package com.allavel.launcher.features.hosting.cloud

import com.allavel.launcher.features.cloud.panel.PanelServer
import java.util.Locale

// region panel+v1 reconciliation
//
// Joins the panel's server list with the v1 enrichment by identifier or UUID:
// every panel server appears once, v1-only servers never appear, and the v1
// fields are optional.
public fun reconcile(
    v1: List<CloudServer>,
    panel: List<PanelServer>,
    states: Map<String, String> = emptyMap(),
): List<CloudServer> {
    // Indexed by both the short identifier and the full UUID, so the join
    // survives either form.
    val v1ByKey = buildMap {
        for (server in v1) {
            // Blank keys are skipped and keys are lowercased, so "AB12" on one side matches "ab12"
            // on the other; a later v1 server sharing a key replaces an earlier one.
            listOf(server.identifier, server.uuid)
                .filter(String::isNotBlank)
                .forEach { put(it.lowercase(), server) }
        }
    }
    // Output follows the panel's order, one row per panel server. The identifier is tried before
    // the UUID.
    return panel.map { server ->
        val twin = listOf(server.identifier, server.uuid)
            .firstNotNullOfOrNull { v1ByKey[it.lowercase()] }
        // Without a twin every v1-only field is null and paid is false.
        CloudServer(
            id = twin?.id,
            // Take the panel's uuid whenever it has one, the v1 twin's otherwise.
            uuid = server.uuid.ifBlank { twin?.uuid.orEmpty() },
            identifier = server.identifier,
            name = server.name,
            // The panel's flagged state first, then the fetched state, then
            // v1's, then the pessimistic default.
            state = server.flaggedState
                ?: states[server.identifier]
                ?: twin?.state
                ?: "offline",
            address = server.address ?: twin?.address,
            region = twin?.region ?: server.node,
            software = twin?.software,
            memoryMb = server.memoryMb ?: twin?.memoryMb,
            cpuPercent = server.cpuPercent ?: twin?.cpuPercent,
            diskMb = server.diskMb ?: twin?.diskMb,
            paid = twin?.paid ?: false,
            billingType = twin?.billingType,
            tierBadge = twin?.tierBadge,
            suspended = server.suspended,
            autoShutdownAt = twin?.autoShutdownAt,
            queuePosition = server.queuePosition ?: twin?.queuePosition,
            queueEtaSeconds = twin?.queueEtaSeconds,
        )
    }
}

// endregion
