package com.allavel.launcher.features.servers.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.allavel.launcher.features.servers.ServersStrings
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.invoke

/**
 * Each lambda here captures nothing, so it is built once, when the object is first used, and the
 * same instance is handed to every call site. A lambda that needs state from its caller cannot
 * live here, because a singleton has no caller values to capture. The ones typed RowScope.() ->
 * Unit lay out their children in a row, which is why they can put an Icon, a Spacer and a Text
 * side by side. The plain () -> Unit ones each emit a single Icon or Text. Two of the add-server
 * contents look alike but differ. One sizes the Add icon to 18.dp, the other leaves the Icon
 * default size, so they are not interchangeable. Every Icon passes a null contentDescription. Only
 * the row variants place a Text next to their icon.
 */
object ComposableSingletonsFavoritesTab {
    // ─────────────────────────────────────────────────────────── lambda$-1915078236
    internal val `lambda$-1915078236`: @Composable() RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Add,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(invoke(ServersStrings.addServer))
    }

    // ─────────────────────────────────────────────────────────── lambda$-1749601310
    internal val `lambda$-1749601310`: @Composable() RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Refresh,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(invoke(ServersStrings.refresh))
    }

    // ─────────────────────────────────────────────────────────── lambda$2134672892
    internal val `lambda$2134672892`: @Composable() RowScope.() -> Unit = {
        Icon(imageVector = Icons.Outlined.Add, contentDescription = null)
        Spacer(modifier = Modifier.width(8.dp))
        Text(invoke(ServersStrings.addServer))
    }

    // ─────────────────────────────────────────────────────────── lambda$279002215
    internal val `lambda$279002215`: @Composable() () -> Unit = {
        Text(invoke(ServersStrings.renameServer))
    }

    // ─────────────────────────────────────────────────────────── lambda$-1012036604
    internal val `lambda$-1012036604`: @Composable() () -> Unit = {
        Icon(imageVector = Icons.Outlined.Edit, contentDescription = null)
    }

    // ─────────────────────────────────────────────────────────── lambda$-1494976816
    internal val `lambda$-1494976816`: @Composable() () -> Unit = {
        Text(invoke(ServersStrings.removeFavorite))
    }

    // ─────────────────────────────────────────────────────────── lambda$-937733331
    internal val `lambda$-937733331`: @Composable() () -> Unit = {
        Icon(imageVector = Icons.Outlined.DeleteOutline, contentDescription = null)
    }

    // ─────────────────────────────────────────────────────────── lambda$-1507682001
    internal val `lambda$-1507682001`: @Composable() RowScope.() -> Unit = {
        Text(invoke(CommonStrings.add))
    }

    // ─────────────────────────────────────────────────────────── lambda$1044334974
    internal val `lambda$1044334974`: @Composable() RowScope.() -> Unit = {
        Text(invoke(CommonStrings.cancel))
    }

    // ─────────────────────────────────────────────────────────── lambda$468714242
    internal val `lambda$468714242`: @Composable() () -> Unit = {
        Icon(imageVector = Icons.Outlined.Dns, contentDescription = null)
    }

    // ─────────────────────────────────────────────────────────── lambda$-979292605
    internal val `lambda$-979292605`: @Composable() () -> Unit = {
        Text(invoke(ServersStrings.addServerTitle))
    }

    // ─────────────────────────────────────────────────────────── lambda$2062619668
    internal val `lambda$2062619668`: @Composable() () -> Unit = {
        Text(invoke(ServersStrings.serverName))
    }

    // ─────────────────────────────────────────────────────────── lambda$-2004563509
    internal val `lambda$-2004563509`: @Composable() () -> Unit = {
        Text(invoke(ServersStrings.serverAddress))
    }

    // ─────────────────────────────────────────────────────────── lambda$-833354838
    internal val `lambda$-833354838`: @Composable() () -> Unit = {
        Text(invoke(ServersStrings.serverAddressHint))
    }
}
