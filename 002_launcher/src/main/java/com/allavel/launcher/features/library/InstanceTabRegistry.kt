package com.allavel.launcher.features.library

import com.allavel.launcher.core.settings.LauncherSettings
import com.allavel.launcher.features.discover.content.InstanceContentTab
import com.allavel.launcher.features.logs.LogsTab
import com.allavel.launcher.features.screenshots.ScreenshotsTab
import com.allavel.launcher.features.worlds.WorldsTab

/**
 * Which detail tabs an instance has.
 */
object InstanceTabRegistry {

    /**
     * Declaration order here does not matter; all() sorts by order, keeping this order only among
     * equal order values.
     */
    private val all: List<InstanceTab> = listOf(
        InstanceContentTab,
        WorldsTab,
        ScreenshotsTab,
        LogsTab,
    )

    /** Tabs visible under these [settings], sorted by [InstanceTab.order]. */
    fun tabs(settings: LauncherSettings): List<InstanceTab> =
        all().filter { it.isVisible(settings) }

    /**
     * The full roster sorted by [InstanceTab.order], regardless of visibility.
     */
    fun all(): List<InstanceTab> {
        // Sorting and the duplicate check run on every call, so a duplicate id also makes tabs()
        // throw IllegalArgumentException.
        val sorted = all.sortedBy { it.order }
        // Tab ids must be unique.
        require(sorted.map { it.id }.toSet().size == sorted.size) {
            "Duplicate instance tab ids: ${sorted.map { it.id }}"
        }
        return sorted
    }
}
