/*
 * Describes one host and port entry, with an optional alias and address and a primary flag.
 */
package com.allavel.launcher.features.cloud.api

data class Allocation(
    val id: String,
    val host: String,
    val port: Int,
    val alias: String?,
    val primary: Boolean,
    val address: String?,
)
