package com.allavel.launcher.features.testlab.upgrade

import com.allavel.launcher.content.ContentKind

/**
 * The cross-check. Every installed file is classified: a compatible version
 * was found (with the exact target), or it is missing.
 */
data class UpgradeCheck(
    val minecraftVersion: String,
    val loaderVersion: String?,
    val items: List<UpgradeItem>,
) {
    /**
     * Both lists split on candidate alone, so every item lands in exactly one; each access filters
     * again.
     */
    val compatible: List<UpgradeItem> get() = items.filter { it.candidate != null }
    val missing: List<UpgradeItem> get() = items.filter { it.candidate == null }
    fun ofKind(kind: ContentKind): List<UpgradeItem> = items.filter { it.file.kind == kind }
}
