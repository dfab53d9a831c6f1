/*
 * Turns short string keys into Material outlined vector icons through two separate lookups: one
 * for general icon names and one for permission strings. Both are stateless `when` expressions
 * that match the whole string exactly and case-sensitively, so callers may use them in any order
 * from anywhere. Neither throws on an unknown key; each returns a fallback icon instead, so a
 * mistyped key shows up only as the wrong picture.
 */
package com.allavel.launcher.features.modules

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Memory
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material.icons.outlined.Upload
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.ui.graphics.vector.ImageVector

/** Maps a module's icon name to a Material vector icon. */
object ModuleIcons {
    /**
     * Matches the whole name exactly, so "Add" or " add" hits the fallback rather than "add", and
     * the empty string does too. The fallback is the same Extension icon that "extension" maps to,
     * so a caller cannot tell a known "extension" from an unknown name by the result. Several keys
     * differ from the icon they pick: "file" gives Description, "error" gives ErrorOutline, "star"
     * gives StarOutline and "warning" gives WarningAmber. "open_in_new" uses the AutoMirrored
     * variant, which Compose flips in right-to-left layouts. Adding a key means adding both its
     * branch and its import.
     */
    fun icon(name: String): ImageVector = when (name) {
        "add" -> Icons.Outlined.Add
        "auto_awesome" -> Icons.Outlined.AutoAwesome
        "bolt" -> Icons.Outlined.Bolt
        "check" -> Icons.Outlined.Check
        "close" -> Icons.Outlined.Close
        "cloud" -> Icons.Outlined.Cloud
        "content_copy" -> Icons.Outlined.ContentCopy
        "delete" -> Icons.Outlined.Delete
        "dns" -> Icons.Outlined.Dns
        "download" -> Icons.Outlined.Download
        "edit" -> Icons.Outlined.Edit
        "error" -> Icons.Outlined.ErrorOutline
        "extension" -> Icons.Outlined.Extension
        "file" -> Icons.Outlined.Description
        "folder" -> Icons.Outlined.Folder
        "group" -> Icons.Outlined.Group
        "info" -> Icons.Outlined.Info
        "inventory_2" -> Icons.Outlined.Inventory2
        "link" -> Icons.Outlined.Link
        "lock" -> Icons.Outlined.Lock
        "memory" -> Icons.Outlined.Memory
        "open_in_new" -> Icons.AutoMirrored.Outlined.OpenInNew
        "person" -> Icons.Outlined.Person
        "play_arrow" -> Icons.Outlined.PlayArrow
        "refresh" -> Icons.Outlined.Refresh
        "schedule" -> Icons.Outlined.Schedule
        "search" -> Icons.Outlined.Search
        "settings" -> Icons.Outlined.Settings
        "speed" -> Icons.Outlined.Speed
        "sports_esports" -> Icons.Outlined.SportsEsports
        "star" -> Icons.Outlined.StarOutline
        "stop" -> Icons.Outlined.Stop
        "terminal" -> Icons.Outlined.Terminal
        "upload" -> Icons.Outlined.Upload
        "visibility" -> Icons.Outlined.Visibility
        "warning" -> Icons.Outlined.WarningAmber
        else -> Icons.Outlined.Extension
    }

    /**
     * Compares the whole permission string, with no prefix or segment matching. For example,
     * "instances.read" and "instances.write" get different icons, but "instances.delete" or
     * "instances" falls through to the Public fallback. Some results overlap with icon(): "launch"
     * gives the same PlayArrow as icon("play_arrow"), and "mods.manage" gives the same Extension
     * as icon("extension").
     */
    fun permission(permission: String): ImageVector = when (permission) {
        "instances.read" -> Icons.Outlined.FolderOpen
        "launch" -> Icons.Outlined.PlayArrow
        "mods.manage" -> Icons.Outlined.Extension
        "ai" -> Icons.Outlined.AutoAwesome
        "notifications" -> Icons.Outlined.Notifications
        "storage" -> Icons.Outlined.Save
        "instances.write" -> Icons.Outlined.EditNote
        else -> Icons.Outlined.Public
    }
}
