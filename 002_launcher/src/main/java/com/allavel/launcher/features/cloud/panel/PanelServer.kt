package com.allavel.launcher.features.cloud.panel

/**
 * A server listed by the panel. [identifier] is the server's short id; [uuid] is its full UUID;
 * [internalId] is the panel's internal id (null when the panel didn't send it).
 */
data class PanelServer(
    val identifier: String,
    val uuid: String,
    val name: String,
    /** Node display name, or null when the panel omits it. */
    val node: String?,
    val isOwner: Boolean,
    val internalId: Long? = null,
    /** Allocated memory (MiB), null when the panel didn't send it. */
    val memoryMb: Int? = null,
    /** Allocated CPU, in percent, null when the panel didn't send it. */
    val cpuPercent: Int? = null,
    /** Allocated disk (MiB), null when the panel didn't send it. */
    val diskMb: Int? = null,
    /** The server's address, null when absent. */
    val address: String? = null,
    val suspended: Boolean = false,
    val installing: Boolean = false,
    /** Paused / hibernated. */
    val sleeping: Boolean = false,
    val queued: Boolean = false,
    /** Place in the queue (null when unknown). */
    val queuePosition: Int? = null,
    val flex: Boolean = false,
) {
    /** The flagged state to show, or null when none of the flags is set. */
    val flaggedState: String?
        get() = when {
            // Order sets precedence when several flags are set: the first match wins, so a
            // suspended server that is also installing or queued shows only "suspended".
            suspended -> "suspended"
            installing -> "installing"
            // The sleeping flag is shown under the label "hibernated", not "sleeping".
            sleeping -> "hibernated"
            queued -> "queued"
            else -> null
        }
}
