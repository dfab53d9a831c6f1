/*
 * Defines the fixed set of tabs for a cloud server screen, each pairing a translatable title of
 * type Tr with a vector icon.
 */
package com.allavel.launcher.features.cloud.server

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Backup
import androidx.compose.material.icons.outlined.Dashboard
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Lan
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.ui.graphics.vector.ImageVector
import com.allavel.launcher.features.cloud.CloudStrings
import com.allavel.launcher.features.cloud.CloudSupportStrings
import com.allavel.launcher.i18n.Tr
import com.allavel.launcher.ui.icons.AllavelIcons

/**
 * Declaration order fixes each constant's ordinal and its position in entries and values(), so
 * moving, inserting or removing a constant shifts the ordinals of every constant after it; both
 * properties are read-only and set once per constant.
 */
enum class CloudServerTab(val title: Tr, val icon: ImageVector) {
    /**
     * OVERVIEW is declared first, so it has ordinal 0 and is the first element of entries.
     */
    OVERVIEW(CloudStrings.tabOverview, Icons.Outlined.Dashboard),
    /**
     * ENZICA is the only entry whose title and icon come from CloudSupportStrings and
     * AllavelIcons, not CloudStrings and Material outlined icons.
     */
    ENZICA(CloudSupportStrings.enzica, AllavelIcons.enzica),
    CONSOLE(CloudStrings.tabConsole, Icons.Outlined.Terminal),
    PLAYERS(CloudStrings.tabPlayers, Icons.Outlined.Group),
    FILES(CloudStrings.tabFiles, Icons.Outlined.FolderOpen),
    BACKUPS(CloudStrings.tabBackups, Icons.Outlined.Backup),
    WORLDS(CloudStrings.tabWorlds, Icons.Outlined.Public),
    ADDONS(CloudStrings.tabAddons, Icons.Outlined.Extension),
    DATABASES(CloudStrings.tabDatabases, Icons.Outlined.Storage),
    NETWORK(CloudStrings.tabNetwork, Icons.Outlined.Lan),
    STARTUP(CloudStrings.tabStartup, Icons.Outlined.Tune),
    /**
     * MEMBERS uses Icons.Outlined.Groups, a different icon from the Icons.Outlined.Group used by
     * PLAYERS.
     */
    MEMBERS(CloudStrings.tabMembers, Icons.Outlined.Groups),
    SCHEDULES(CloudStrings.tabSchedules, Icons.Outlined.Schedule),
    ACTIVITY(CloudStrings.tabActivity, Icons.Outlined.History),
    /**
     * SETTINGS is the last of the fifteen constants, with ordinal 14; a constant added after it
     * takes ordinal 15 without shifting any other.
     */
    SETTINGS(CloudStrings.tabSettings, Icons.Outlined.Settings),
}
