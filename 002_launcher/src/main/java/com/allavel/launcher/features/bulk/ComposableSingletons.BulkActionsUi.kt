package com.allavel.launcher.features.bulk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlaylistAddCheck
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.invoke

/** Shared slot contents for the bulk actions button and sheet. */
internal object ComposableSingletons {
    /**
     * Held as vals, so each slot gets the same lambda object on every composition. The null
     * content description marks the icon as decorative, and the text beside it labels the button.
     */
    val bulkButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.PlaylistAddCheck, null, Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(BulkStrings.button())
    }
    val closeButtonContent: @Composable RowScope.() -> Unit = {
        Text(CommonStrings.close())
    }
    /**
     * A null content description keeps this icon out of accessibility announcements.
     */
    val titleIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.PlaylistAddCheck, null)
    }
    val titleText: @Composable () -> Unit = {
        Text(BulkStrings.title())
    }
    /**
     * The RowScope receiver lets these lambdas fill button content slots directly.
     */
    val selectAllContent: @Composable RowScope.() -> Unit = {
        Text(BulkStrings.selectAll())
    }
    val launcherDefaultText: @Composable () -> Unit = {
        Text(BulkStrings.launcherDefault())
    }
    val choosePackContent: @Composable RowScope.() -> Unit = {
        Text(BulkStrings.choosePack())
    }
}
