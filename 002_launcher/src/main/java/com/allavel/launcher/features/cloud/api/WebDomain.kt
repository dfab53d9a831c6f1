package com.allavel.launcher.features.cloud.api

/** Statut du domaine web. */
data class WebDomain(
    val isWebServer: Boolean,
    val subdomain: String,
    val domain: String,
    val url: String,
    val status: String,
    val baseDomain: String,
)
