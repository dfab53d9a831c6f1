/*
 * Holds one shared-instance summary decoded from JSON with kotlinx.serialization, with @SerialName
 * mapping snake_case keys to these properties. Every property except code has a default, so a
 * missing key takes that default rather than failing decoding. The friends field stays raw JSON,
 * and two computed properties read it.
 */
package com.allavel.launcher.features.sharedinstances

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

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
    @SerialName("size_bytes") val sizeBytes: Long = 0,
    @SerialName("latest_version") val latestVersion: Int? = null,
    val role: String = "none",
    val revoked: Boolean = false,
    /** Either the primitive "all" or an array of friend ids. */
    val friends: JsonElement? = null,
    @SerialName("no_access") val noAccess: Boolean = false,
    @SerialName("beta_version") val betaVersion: Int? = null,
    @SerialName("beta_tester") val betaTester: Boolean = false,
    @SerialName("server_link") val serverLink: String? = null,
    @SerialName("required_version") val requiredVersion: Int? = null,
    @SerialName("required_version_pinned") val requiredVersionPinned: Boolean = false,
) {
    /**
     * True only when friends is a JSON primitive whose text is exactly "all"; null, an array or
     * any other string gives false.
     */
    val allFriends: Boolean get() = (friends as? JsonPrimitive)?.content == "all"
    /**
     * Keeps the text of each primitive element and drops nested objects or arrays, so [3, "a"]
     * gives ["3", "a"]. Any non-array value, including "all", gives an empty list.
     */
    val friendIds: List<String>
        get() = (friends as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content } ?: emptyList()
}
