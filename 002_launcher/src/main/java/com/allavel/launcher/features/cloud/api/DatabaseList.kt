/*
 * Wraps a list of databases together with a limit and a free-tier flag.
 */
package com.allavel.launcher.features.cloud.api

data class DatabaseList(val databases: List<Database>, val limit: Int, val freeTier: Boolean)
