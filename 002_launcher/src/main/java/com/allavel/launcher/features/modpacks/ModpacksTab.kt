package com.allavel.launcher.features.modpacks

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.ui.graphics.vector.ImageVector
import com.allavel.launcher.i18n.Tr

/**
 * The three entry points of the Modpacks feature: import, create and share.
 *
 * @property title the tab label.
 * @property icon the outlined icon representing the tab.
 */
enum class ModpacksTab(val title: Tr, val icon: ImageVector) {
    /**
     * Declaration order sets each tab's ordinal and the order of entries, so reordering these
     * lines reorders any iteration over the tabs.
     */
    IMPORT(ModpacksStrings.import, Icons.Outlined.FileDownload),
    CREATE(ModpacksStrings.create, Icons.Outlined.Build),
    SHARE(ModpacksStrings.share, Icons.Outlined.IosShare),
}
