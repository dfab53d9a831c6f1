/*
 * Enumerates the tabs of a local server's detail screen, each with a string id and a beta flag,
 * and maps every entry to its translated title and its outlined Material icon. Both mappings are
 * exhaustive when expressions with no else branch, so a new entry will not compile until it has
 * both a title and an icon.
 */
package com.allavel.launcher.features.hosting.local

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.Dashboard
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.MonitorHeart
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.SystemUpdateAlt
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.ui.graphics.vector.ImageVector

import com.allavel.launcher.features.hosting.HostingStrings
import com.allavel.launcher.features.hosting.mods.ServerModsStrings
import com.allavel.launcher.i18n.Tr

/** The tabs of a local server's detail screen, in order (Overview → Connections). */
enum class LocalServerTab(val id: String, val beta: Boolean = false) {
    OVERVIEW("overview"),
    CONSOLE("console"),
    PLAYERS("players"),
    SETTINGS("settings"),
    WORLDS("worlds"),
    PERFORMANCE("performance"),
    AUTOMATION("automation"),
    CONTENT("content"),
    /**
     * SOFTWARE is the only entry marked beta; every other entry takes the default false.
     */
    SOFTWARE("software", beta = true),
    CONNECTIONS("connections"),
    ;

    /**
     * Most titles come from LocalServerStrings, but CONSOLE reuses the hosting-wide console string
     * and CONTENT reuses the mods feature's tab string.
     */
    val title: Tr get() = when (this) {
        OVERVIEW -> LocalServerStrings.tabOverview
        CONSOLE -> HostingStrings.console
        PLAYERS -> LocalServerStrings.tabPlayers
        SETTINGS -> LocalServerStrings.tabSettings
        WORLDS -> LocalServerStrings.tabWorlds
        PERFORMANCE -> LocalServerStrings.tabPerformance
        AUTOMATION -> LocalServerStrings.tabAutomation
        CONTENT -> ServerModsStrings.tab
        SOFTWARE -> LocalServerStrings.tabSoftware
        // CONNECTIONS is the one title drawn from LocalExtrasStrings.
        CONNECTIONS -> LocalExtrasStrings.tabConnections
    }

    val icon: ImageVector get() = when (this) {
        OVERVIEW -> Icons.Outlined.Dashboard
        CONSOLE -> Icons.Outlined.Terminal
        PLAYERS -> Icons.Outlined.Group
        SETTINGS -> Icons.Outlined.Tune
        WORLDS -> Icons.Outlined.Public
        PERFORMANCE -> Icons.Outlined.MonitorHeart
        AUTOMATION -> Icons.Outlined.Schedule
        CONTENT -> Icons.Outlined.Extension
        SOFTWARE -> Icons.Outlined.SystemUpdateAlt
        // CONNECTIONS is drawn with the bar chart icon.
        CONNECTIONS -> Icons.Outlined.BarChart
    }
}
