/*
 * Holds one custom domain with its CNAME target, two string statuses and TXT pairs.
 */
package com.allavel.launcher.features.cloud.api

data class CustomDomain(
    val domain: String,
    val cnameTarget: String,
    val status: String,
    val sslStatus: String,
    val txt: List<Pair<String, String>>,
)
