/*
 * CurseForge project and file ids, with optional title, url and author.
 */
package com.allavel.launcher.features.modpacks.export

data class CfFileRef(
    val projectId: Int,
    val fileId: Int,
    val title: String = "",
    val url: String? = null,
    val author: String? = null,
)
