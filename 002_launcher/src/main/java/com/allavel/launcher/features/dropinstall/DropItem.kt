package com.allavel.launcher.features.dropinstall

import com.allavel.launcher.content.PlanItem
import com.allavel.launcher.content.Skip
import com.allavel.launcher.i18n.UiText
import java.nio.file.Path

/**
 * One row of the staging list — a dropped entry plus where it goes and what to say about it.
 *
 * [identified] carries the remote-store match when one was found; [dependencies] / [missing] are
 * the required-deps plan.
 *
 * For a [DropKind.WORLD], [worlds] lists each world's base name. [targetName] is the single-file
 * install name.
 */
data class DropItem(
    val index: Int,
    /** What the detector made of the dropped path. */
    val detected: Detected,
    /** Per-item resolution. */
    val status: ItemStatus,
    /** Where it installs. */
    val targetDir: Path? = null,
    /** The single target file name. */
    val targetName: String? = null,
    /** Human-readable destination, shown in the list. */
    val destination: String = "",
    /** Non-blocking warnings. */
    val warnings: List<UiText> = emptyList(),
    /** Misc messages. */
    val notes: List<UiText> = emptyList(),
    /** Safety rejection reason; null = acceptable. Defaults to [detected]'s. */
    val rejection: DropRejection? = detected.rejection,
    /** SHA-1 of the dropped item. */
    val sha1: String? = null,
    /** SHA-512 of the dropped item. */
    val sha512: String? = null,
    /** The remote-store match, if any. */
    val identified: Identified? = null,
    /** Files this install replaces. */
    val replaces: List<Path> = emptyList(),
    /** Required dependencies that will co-install. */
    val dependencies: List<PlanItem> = emptyList(),
    /** Required dependencies that can't be set up. */
    val missing: List<Skip> = emptyList(),
    /** Worlds in a [DropKind.WORLD] entry, as base names. */
    val worlds: List<String> = emptyList(),
    /** A [DropKind.WORLD] drop's destination world folder name. */
    val world: String? = null,
    /** Names of the places this item is already installed in. */
    val installedInWorlds: Set<String> = emptySet(),
) {
    /** The detected entry kind (null when none was detected). */
    val kind: DropKind? get() = detected.kind

    /** Whether it will actually be placed on confirm. */
    val installable: Boolean get() = status == ItemStatus.READY && rejection == null && targetDir != null

    /** Default-checked: installable and without warnings. */
    val defaultChecked: Boolean get() = installable && warnings.isEmpty()

    /** Display title — real mod name when identified, else the detected mod's, else the file name. */
    val title: String
        get() = identified?.ref?.title?.takeIf { it.isNotBlank() }
            ?: detected.jar?.mods?.firstOrNull()?.displayName
            ?: detected.name
}
