package com.allavel.launcher.features.discover.content

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Widgets
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.allavel.launcher.features.curseforge.CurseForgeStrings
import com.allavel.launcher.features.discover.DiscoverStrings
import com.allavel.launcher.i18n.invoke

// Shared, capture-free composable lambdas used by the instance content tab.
object `ComposableSingletons$InstanceContentTabKt` {
    /**
     * Icon, 6.dp gap, then label, laid out in the caller's RowScope. The icon has no content
     * description because the text right after it already names the action. Same content as
     * lambda$759766983.
     */
    internal val `lambda$-1878213837`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Add,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )

        Spacer(Modifier.width(6.dp))

        Text(DiscoverStrings.addContent())
    }
    internal val `lambda$-1497463504`: @Composable RowScope.() -> Unit = {
        Text(DiscoverStrings.changeVersion())
    }
    internal val `lambda$759766983`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Add,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )

        Spacer(Modifier.width(6.dp))

        Text(DiscoverStrings.addContent())
    }
    /**
     * Only icon here with a content description, because this lambda draws no text to name it. At
     * 15.dp it is smaller than the 18.dp icons in the add buttons.
     */
    internal val `lambda$-2132272985`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Lock,
            contentDescription = ContentUpdateStrings.locked(),
            modifier = Modifier.size(15.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    internal val `lambda$-845696424`: @Composable () -> Unit = {
        Text(DiscoverStrings.viewProject())
    }
    /**
     * No content description. This lambda holds no text, so any name for the icon must come from
     * where it is used.
     */
    internal val `lambda$-451372555`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Widgets, contentDescription = null)
    }
    internal val `lambda$278078657`: @Composable () -> Unit = {
        Text(DiscoverStrings.openOnModrinth())
    }
    internal val `lambda$1266194718`: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Outlined.OpenInNew, contentDescription = null)
    }
    internal val `lambda$-1296697663`: @Composable () -> Unit = {
        Text(DiscoverStrings.viewProject())
    }
    internal val `lambda$-308581602`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Widgets, contentDescription = null)
    }
    internal val `lambda$-189620833`: @Composable () -> Unit = {
        Text(CurseForgeStrings.openOnCurseForge())
    }
    internal val `lambda$810199394`: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Outlined.OpenInNew, contentDescription = null)
    }
    internal val `lambda$511716000`: @Composable () -> Unit = {
        Text(ChangeVersionStrings.menuItem())
    }
    internal val `lambda$1499832061`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.History, contentDescription = null)
    }
    internal val `lambda$-1894555565`: @Composable () -> Unit = {
        Text(DiscoverStrings.showInFolder())
    }
    internal val `lambda$1613150256`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.FolderOpen, contentDescription = null)
    }
    /**
     * Uses the theme's error colour to mark deletion. Keep it in step with the tint in
     * lambda$-577050983 so label and icon match.
     */
    internal val `lambda$66982396`: @Composable () -> Unit = {
        Text(
            DiscoverStrings.deleteFile(),
            color = MaterialTheme.colorScheme.error,
        )
    }
    /**
     * Error tint pairs with the label colour in lambda$66982396. Change both together.
     */
    internal val `lambda$-577050983`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.DeleteOutline,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.error,
        )
    }
}
