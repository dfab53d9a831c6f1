package com.allavel.launcher.features.hosting.cloud

import com.allavel.launcher.features.cloud.api.ServerSummary

// A hosted server as the launcher shows it, built from the cloud API's server summary.
data class CloudServer(
    val id: Long?,
    val uuid: String,
    val identifier: String,
    val name: String,
    val state: String,
    val address: String?,
    val region: String?,
    val software: String?,
    val memoryMb: Int?,
    val cpuPercent: Int?,
    val diskMb: Int?,
    val paid: Boolean,
    val billingType: String?,
    // Plan tier badge, if the API sends one.
    val tierBadge: String?,
    val suspended: Boolean,
    // When a free-tier server is due to stop, if the API reports it.
    val autoShutdownAt: String?,
    // Free-tier start-queue position and rough ETA, if the API reports one.
    val queuePosition: Int?,
    val queueEtaSeconds: Int?,
) {
    // The id when the API gave one, the uuid otherwise.
    val apiId: String get() = id?.toString() ?: uuid

    // Free tier: no payment on file.
    val isFreeTier: Boolean get() = !paid

    companion object {
        /**
         * Arguments are positional, so they must follow the constructor's field order. Several
         * neighbours share a type (String, Int?), so a swap would still compile. software is
         * filled from the summary's eggName.
         */
        fun of(s: ServerSummary) = CloudServer(
            s.id, s.uuid, s.identifier, s.name, s.state, s.address, s.region, s.eggName,
            s.memoryMb, s.cpuPercent, s.diskMb, s.paid, s.billingType, s.tierBadge,
            s.suspended, s.autoShutdownAt, s.queuePosition, s.queueEtaSeconds,
        )
    }
}
