package com.allavel.launcher.features.cloud.api

/** A cloud database with its connection details. */
data class Database(
    val id: String,
    val name: String,
    val username: String,
    val host: String,
    val port: Int,
    /** May be null when the password isn't provided. */
    val password: String?,
    val jdbcUrl: String?,
) {
    // Keep the DB secret out of any accidental log output.
    override fun toString(): String =
        "Database(id=$id, name=$name, host=$host:$port, password=<redacted>)"
}
