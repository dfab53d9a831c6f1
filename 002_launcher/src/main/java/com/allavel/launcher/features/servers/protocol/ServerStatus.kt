package com.allavel.launcher.features.servers.protocol

/**
 * Public server data obtained from the status handshake. Nullable fields are
 * `null` when the server doesn't report them; [latencyMs] is measured by the
 * client.
 */
data class ServerStatus(
    val versionName: String,
    val protocol: Int?,
    val playersOnline: Int?,
    val playersMax: Int?,
    val sample: List<String>,
    val motd: List<TextSegment>,
    val favicon: ByteArray?,
    val latencyMs: Long,
    /**
     * `enforcesSecureChat`: whether the server forces secure chat.
     * `null` if the response doesn't include the field.
     */
    val enforcesSecureChat: Boolean?,
    /**
     * Server-side pack code declared in the `allavel` block of the status
     * response. `null` if the server doesn't send it or the field doesn't
     * pass format validation.
     */
    val allavelPack: String? = null,
) {
    /** Plain MOTD text without formatting. */
    val motdPlain: String get() = motd.joinToString("") { it.text }

    // Equality ignores sample, favicon, secure-chat flag and pack code.
    override fun equals(other: Any?): Boolean =
        other is ServerStatus &&
            other.versionName == versionName &&
            other.protocol == protocol &&
            other.playersOnline == playersOnline &&
            other.playersMax == playersMax &&
            other.motd == motd &&
            other.latencyMs == latencyMs

    /**
     * Hashes exactly the fields equals compares, so equal statuses always hash equally. Leaving
     * favicon out also sidesteps ByteArray's identity-based equality.
     */
    override fun hashCode(): Int =
        listOf(versionName, protocol, playersOnline, playersMax, motd, latencyMs).hashCode()
}
