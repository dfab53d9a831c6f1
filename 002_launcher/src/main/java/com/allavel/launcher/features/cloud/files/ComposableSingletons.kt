package com.allavel.launcher.features.cloud.files

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.DriveFileMove
import androidx.compose.material.icons.outlined.CreateNewFolder
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.FolderZip
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.NoteAdd
import androidx.compose.material.icons.outlined.Upload
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.allavel.launcher.features.cloud.CloudFilesStrings
import com.allavel.launcher.i18n.invoke

/**
 * Each val is one lambda created with the object, so every caller gets the same instance. The
 * RowScope receiver limits them to row content slots such as button bodies.
 */
object ComposableSingletons {
    /**
     * Icon only, with no label; the 18 dp size matches the icons in the labelled variants.
     */
    val textButtonHomeIcon: @Composable (RowScope.() -> Unit) =
        {
            Icon(Icons.Outlined.Home, contentDescription = null, modifier = Modifier.size(18.dp))
        }
    /**
     * The label is looked up each time the lambda runs, not once when the object is created.
     * Filled and outlined buttons use a 6 dp gap.
     */
    val filledTonalUploadContent: @Composable (RowScope.() -> Unit) =
        {
            Icon(Icons.Outlined.Upload, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text(CloudFilesStrings.upload())
        }
    val outlinedNewFileContent: @Composable (RowScope.() -> Unit) =
        {
            Icon(Icons.Outlined.NoteAdd, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text(CloudFilesStrings.newFile())
        }
    val outlinedNewFolderContent: @Composable (RowScope.() -> Unit) =
        {
            Icon(
                Icons.Outlined.CreateNewFolder,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
            Spacer(Modifier.width(6.dp))
            Text(CloudFilesStrings.newFolder())
        }
    /**
     * Text buttons use a narrower 4 dp gap between icon and label.
     */
    val textButtonMoveContent: @Composable (RowScope.() -> Unit) =
        {
            Icon(
                Icons.AutoMirrored.Outlined.DriveFileMove,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
            Spacer(Modifier.width(4.dp))
            Text(CloudFilesStrings.move())
        }
    val textButtonCompressContent: @Composable (RowScope.() -> Unit) =
        {
            Icon(Icons.Outlined.FolderZip, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(4.dp))
            Text(CloudFilesStrings.compress())
        }
    val textButtonDeleteContent: @Composable (RowScope.() -> Unit) =
        {
            Icon(Icons.Outlined.DeleteOutline, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(4.dp))
            Text(CloudFilesStrings.delete())
        }
}
