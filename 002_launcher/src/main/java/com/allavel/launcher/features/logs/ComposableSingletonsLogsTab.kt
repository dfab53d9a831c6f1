/*
 * Keeps the logs share dialog's fixed slot contents as composable lambdas held in an object, so
 * each one is created once and reused rather than rebuilt by its caller. Three slots supply button
 * content in a RowScope, and the title slot takes no receiver.
 */
package com.allavel.launcher.features.logs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.invoke

/** Static slot contents shared by the logs tab's share dialog. */
internal object ComposableSingletonsLogsTabKt {

    val closeButton: @Composable RowScope.() -> Unit = {
        Text(CommonStrings.close())
    }

    val copyLinkButton: @Composable RowScope.() -> Unit = {
        Text(LogsStrings.copyLink())
    }

    val sharedTitle: @Composable () -> Unit = {
        Text(LogsStrings.sharedTitle())
    }

    /**
     * The icon has no content description because the text after it names the action, and the 6 dp
     * spacer separates the two.
     */
    val openInBrowserButton: @Composable RowScope.() -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.OpenInNew, null, Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text(CommonStrings.openInBrowser())
    }
}
