package com.allavel.launcher.features.sharedinstances

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * Every field except code has a default, so keys missing from the JSON decode to those defaults.
 * friends stays a raw JsonElement because it may be a string or an array.
 */
@Serializable
data class SharedSummary(
    val code: String,
    val url: String = "",
    val name: String = "",
    val icon: String? = null,
    val access: String = "link",
    val owner: SharedOwner = SharedOwner(),
    val minecraft: String? = null,
    val loader: String? = null,
    @SerialName("loader_version") val loaderVersion: String? = null,
    @SerialName("mod_count") val modCount: Int = 0,
    @SerialName("file_count") val fileCount: Int = 0,
    @SerialName("size_bytes") val sizeBytes: Long = 0L,
    @SerialName("latest_version") val latestVersion: Int? = null,
    val role: String = "none",
    val revoked: Boolean = false,
    val friends: JsonElement? = null,
    @SerialName("no_access") val noAccess: Boolean = false,
    @SerialName("beta_version") val betaVersion: Int? = null,
    @SerialName("beta_tester") val betaTester: Boolean = false,
    @SerialName("server_link") val serverLink: String? = null,
    @SerialName("required_version") val requiredVersion: Int? = null,
    @SerialName("required_version_pinned") val requiredVersionPinned: Boolean = false,
) {
    /** friends is either the string "all" or a JSON array of friend ids. */
    val allFriends: Boolean get() = (friends as? JsonPrimitive)?.content == "all"
    /**
     * Empty when friends is null, "all", or any non-array; array entries that are not primitives
     * are dropped.
     */
    val friendIds: List<String> get() =
        (friends as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content } ?: emptyList()
}
