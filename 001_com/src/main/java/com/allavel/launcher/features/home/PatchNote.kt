/*
 * Holds a deserializable patch note whose image path becomes a full URL when read.
 */
package com.allavel.launcher.features.home

import kotlinx.serialization.Serializable

@Serializable
data class PatchNote(
    val id: String,
    val title: String,
    val version: String,
    val type: String,
    val image: Image? = null,
    val contentPath: String,
    val date: String,
    val shortText: String? = null
) {
    @Serializable
    data class Image(
        val title: String? = null,
        val url: String
    )

    /**
     * Urls starting with http pass unchanged, others such as /a.png get the content host
     * prepended, and no image gives null.
     */
    val imageUrl: String?
        get() = image?.url?.let { if (it.startsWith("http")) it else "https://launchercontent.mojang.com$it" }

    val isRelease: Boolean get() = type == "release"
}
