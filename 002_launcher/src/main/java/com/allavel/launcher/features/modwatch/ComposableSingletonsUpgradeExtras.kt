/*
 * Supplies fixed button contents as top-level composable lambdas, each created once and passed to
 * a button's RowScope content slot. Text-only variants show one localized label, while the watch
 * pair shares one icon layout and differs only in label and tint.
 */
package com.allavel.launcher.features.modwatch

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.theme.extended

/**
 * Shows only the undo-pick label, taken from ModWatchStrings.
 */
@Suppress("FunctionName")
internal val undoPickButtonContent: @Composable RowScope.() -> Unit = {
    Text(ModWatchStrings.undoPick())
}

/**
 * Shows an 18dp bell icon, a 6dp gap and then the label. The icon has a null contentDescription
 * because the Text already names the action, and the accent tint marks the active state.
 */
@Suppress("FunctionName")
internal val watchingButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Outlined.NotificationsActive,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.extended.accent,
    )
    Spacer(Modifier.width(6.dp))
    Text(ModWatchStrings.watching())
}

/**
 * Uses the same icon, size and spacing as watchingButtonContent but sets no tint, so the icon
 * takes the default content color.
 */
@Suppress("FunctionName")
internal val watchButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Outlined.NotificationsActive,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(Modifier.width(6.dp))
    Text(ModWatchStrings.watch())
}

/**
 * Reads its label from AlternativeStrings, not ModWatchStrings.
 */
@Suppress("FunctionName")
internal val useInsteadButtonContent: @Composable RowScope.() -> Unit = {
    Text(AlternativeStrings.useInstead())
}
