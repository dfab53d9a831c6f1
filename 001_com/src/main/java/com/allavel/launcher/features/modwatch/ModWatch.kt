package com.allavel.launcher.features.modwatch

import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.game.loaders.LoaderType
import kotlinx.serialization.Serializable

/**
 * A mod watch. The user wants a specific mod available for a
 * specific Minecraft version + loader combo. [foundAt] and [foundVersion]
 * record when and which matching version was found.
 *
 * Persistence shape only — no business logic.
 */
@Serializable
data class ModWatch(
    val id: String,
    val provider: ContentProvider,
    val projectId: String,
    val title: String,
    val projectType: String = ProjectType.MOD.apiName,
    val minecraftVersion: String,
    val loader: LoaderType,
    val instanceId: String? = null,
    val createdAt: Long,
    val foundAt: Long? = null,
    val foundVersion: String? = null,
)
