/*
 * Plain data holder for a domain entry, its status and an optional error.
 */
package com.allavel.launcher.features.cloud.api

data class McDomain(
    val subdomain: String,
    val domain: String,
    val status: String,
    val baseDomain: String,
    val error: String?,
)
