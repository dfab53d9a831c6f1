package com.allavel.launcher.core.update

import kotlinx.serialization.Serializable

/**
 * Set of health-report ids already sent. Keeps the launcher from re-posting
 * reports it already sent.
 */
@Serializable
data class SentHealthReports(val sent: Set<String> = emptySet())
