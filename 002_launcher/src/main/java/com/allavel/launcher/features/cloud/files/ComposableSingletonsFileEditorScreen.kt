package com.allavel.launcher.features.cloud.files

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Undo
import androidx.compose.material.icons.outlined.WrapText
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.allavel.launcher.features.cloud.CloudFilesStrings
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.theme.extended

// Static composable slot contents used by the file editor screen.
internal object ComposableSingletonsFileEditorScreen {

    // Content of the revert button: undo icon, spacer and label.
    val revertButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Undo,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(CloudFilesStrings.revert())
    }

    /**
     * Unlike revertButtonContent, this is text only. The RowScope receiver lets it fill a button's
     * content row.
     */
    val findNextButtonContent: @Composable RowScope.() -> Unit = { Text(CloudFilesStrings.findNext()) }

    val wrapLabel: @Composable () -> Unit = { Text(CloudFilesStrings.wrap()) }

    /**
     * The icon has no content description because the wrap label next to it supplies the text. It
     * is 18.dp to match the revert icon.
     */
    val wrapIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.WrapText, contentDescription = null, modifier = Modifier.size(18.dp))
    }

    val findLabel: @Composable () -> Unit = { Text(CloudFilesStrings.find()) }

    /**
     * This icon is decorative, like wrapIcon, and uses the same 18.dp size.
     */
    val searchIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Search, contentDescription = null, modifier = Modifier.size(18.dp))
    }

    val unsavedLabel: @Composable () -> Unit = { Text(CloudFilesStrings.unsaved()) }

    // Small dot tinted with the theme's warning color.
    val unsavedIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Circle, contentDescription = null, modifier = Modifier.size(10.dp), tint = MaterialTheme.extended.warning)
    }

    val noMatchLabel: @Composable () -> Unit = { Text(CloudFilesStrings.noMatch()) }

    /**
     * Shows the same text as findLabel but is a separate slot, so the tab label can change without
     * touching the find field's label.
     */
    val findTabLabel: @Composable () -> Unit = { Text(CloudFilesStrings.find()) }
}
