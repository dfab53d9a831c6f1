/*
 * Describes a key by id, name, prefix, scopes and status, with optional timestamps kept as
 * strings.
 */
package com.allavel.launcher.features.cloud.api

data class ApiKey(
    val id: String,
    val name: String,
    val prefix: String,
    val scopes: List<String>,
    val status: String,
    val lastUsedAt: String?,
    val expiresAt: String?,
    val createdAt: String?,
)
