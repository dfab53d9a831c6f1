package com.allavel.launcher.core.curseforge

import kotlinx.serialization.Serializable

/**
 * A CurseForge mod as it appears on the wire; every field except `id` is optional.
 */
@Serializable
data class CfMod(
	val id: Int,
	val name: String = "",
	val slug: String = "",
	val links: CfLinks = CfLinks(),
	val summary: String = "",
	val downloadCount: Long = 0,
	val classId: Int? = null,
	val primaryCategoryId: Int? = null,
	val categories: List<CfCategory> = emptyList(),
	val authors: List<CfAuthor> = emptyList(),
	val logo: CfAsset? = null,
	val screenshots: List<CfAsset> = emptyList(),
	val mainFileId: Int? = null,
	val latestFiles: List<CfFile> = emptyList(),
	val latestFilesIndexes: List<CfFileIndex> = emptyList(),
	// Kept as raw strings, not parsed into dates.
	val dateCreated: String? = null,
	val dateModified: String? = null,
	val dateReleased: String? = null,
	val allowModDistribution: Boolean? = null,
	// Availability flag; a mod is treated as available when the field is absent.
	val isAvailable: Boolean = true,
	val thumbsUpCount: Long = 0,
) {
	/** Thumbnail URL if non-blank, otherwise the full logo URL if non-blank. */
	val iconUrl: String?
		get() = logo?.thumbnailUrl?.takeIf { it.isNotBlank() } ?: logo?.url?.takeIf { it.isNotBlank() }

	/** True only when distribution is explicitly disallowed (`allowModDistribution == false`). */
	val distributionDisabled: Boolean get() = allowModDistribution == false
}
