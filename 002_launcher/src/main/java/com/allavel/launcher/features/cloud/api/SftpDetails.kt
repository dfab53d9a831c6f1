package com.allavel.launcher.features.cloud.api

/**
 * SFTP login details; toString prints the password as redacted even when null.
 */
data class SftpDetails(
    val host: String,
    val port: Int,
    val username: String,
    val password: String?,
) {
    /** Never leak the SFTP password via toString(). */
    override fun toString(): String =
        "SftpDetails(host=$host, port=$port, username=$username, password=<redacted>)"
}
