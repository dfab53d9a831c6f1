/*
 * Holds one server listing decoded by kotlinx.serialization, with snake_case JSON keys mapped
 * through SerialName and every field but id falling back to a default when absent. Computed
 * properties turn the raw strings and integer flags into display-ready values: booleans, split
 * lists and full links.
 */
package com.allavel.launcher.features.servers.api

import io.ktor.http.encodeURLParameter
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AnyServerEntry(
    val id: Long,
    val name: String = "",
    val address: String? = null,
    val port: Int? = null,
    val address2: String? = null,
    val port2: Int? = null,
    val version: String? = null,
    val category: String? = null,
    val votes: Int = 0,
    val thumbnail: String? = null,
    val edition: String? = null,
    @SerialName("auth_type") val authType: String? = null,
    @SerialName("server_description") val serverDescription: String? = null,
    @SerialName("server_summary") val serverSummary: String? = null,
    @SerialName("discord_url") val discordUrl: String? = null,
    @SerialName("website_url") val websiteUrl: String? = null,
    @SerialName("store_url") val storeUrl: String? = null,
    @SerialName("is_online") val isOnline: Int? = null,
    @SerialName("player_count") val playerCount: Int? = null,
    @SerialName("max_players") val maxPlayers: Int? = null,
    @SerialName("is_modded") val isModded: Int? = null,
    val modloader: String? = null,
    @SerialName("is_verified") val isVerified: Int? = null,
    val region: String? = null,
    @SerialName("detected_country") val detectedCountry: String? = null,
    @SerialName("modpack_name") val modpackName: String? = null,
    @SerialName("modpack_url") val modpackUrl: String? = null,
    @SerialName("modpack_version") val modpackVersion: String? = null,
    val tags: List<String>? = null,
    val screenshots: List<AnyServerScreenshot>? = null,
    @SerialName("created_at") val createdAt: String? = null,
) {
    // Only the exact value 1 counts as online; 0, null or any other number reads as false.
    val online: Boolean get() = isOnline == 1

    // Splits the comma list and drops blanks and any "Other" entry, so "1.20, Other,,1.19" gives
    // ["1.20", "1.19"].
    val versions: List<String>
        get() = version
            .orEmpty()
            .split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.equals("Other", ignoreCase = true) }

    // When tags is present it is returned as is, with no trimming or filtering; only otherwise is
    // the comma-separated category string split and its blanks removed.
    val categories: List<String>
        get() = tags ?: category
            .orEmpty()
            .split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() }

    // A null edition gives false, and the match ignores case.
    val isBedrockOnly: Boolean get() = edition.equals("Bedrock", ignoreCase = true)

    // Only bare file names are mapped onto the CDN; anything containing a path is ignored.
    val thumbnailUrl: String?
        get() {
            // Blank names also give null.
            val thumb = thumbnail?.takeIf { it.isNotBlank() && !it.contains('/') } ?: return null
            // The name is URL-encoded so spaces or special characters stay within one path
            // segment.
            return "https://cdn.anyserver.pro/thumbnails/" + thumb.encodeURLParameter()
        }

    val pageUrl: String get() = "https://anyserver.pro/server/$id"
}
