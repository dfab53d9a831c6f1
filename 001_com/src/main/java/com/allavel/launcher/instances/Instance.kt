package com.allavel.launcher.instances

import com.allavel.launcher.game.loaders.LoaderType
import kotlinx.serialization.Serializable

/**
 * A launcher Instance — a self-owned, isolated Minecraft setup.
 */
@Serializable
data class Instance(
    val id: String,
    val name: String,
    val minecraftVersion: String,
    val loader: LoaderType = LoaderType.VANILLA,
    val loaderVersion: String? = null,
    /** Installed launchable version id. */
    val installedVersionId: String? = null,
    /** Folder this instance lives in (null = root/unfiled). */
    val folderId: String? = null,
    /** Icon key. */
    val icon: String = "cube",
    val createdAt: Long,
    val lastPlayedAt: Long? = null,
    val playtimeSeconds: Long = 0,
    val settings: InstanceSettings = InstanceSettings(),
    /** The Allavel client flag — distinct from [loader]. Defaults false. */
    val allavelClient: Boolean = false,
    /** Set once this instance was created from a modpack; `null` for a normal instance. */
    val modpack: ModpackOrigin? = null,
    /** Paths of content the user has disabled for this instance. */
    val lockedContent: Set<String> = emptySet(),
    /** Free-text notes. */
    val notes: String = "",
    /** Per-instance launch account (id). */
    val launchAccountId: String? = null,
    /** Free-form organizational tags/labels. Defaults empty. */
    val tags: Set<String> = emptySet(),
)
