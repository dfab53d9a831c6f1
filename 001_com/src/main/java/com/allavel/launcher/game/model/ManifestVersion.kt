package com.allavel.launcher.game.model

import kotlinx.serialization.Serializable

/** One entry of Mojang's version manifest. */
@Serializable
data class ManifestVersion(
    val id: String,
    val type: String,
    val url: String,
    val time: String? = null,
    val releaseTime: String? = null,
    val sha1: String? = null,
) {
    val isRelease: Boolean get() = type == TYPE_RELEASE

    companion object {
        const val TYPE_RELEASE = "release"
        const val TYPE_SNAPSHOT = "snapshot"

        private val RELEASE_ID = Regex("""\d+(\.\d+)+""")

        /** Whether [id] is a release id such as `1.20.4`: dot-separated numbers only. */
        fun isReleaseId(id: String): Boolean = RELEASE_ID.matches(id)
    }
}
