/*
 * Holds fixed Compose lambdas that draw the inside of the Files tab's action buttons: each one
 * shows an 18 dp outlined icon, and all but the home one add a spacer and a label from
 * CloudFilesStrings. Because they are object properties, each lambda is created once and every
 * caller gets the same instance. The RowScope receiver means they must fill a row-based content
 * slot, where their children line up horizontally.
 */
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

internal object ComposableSingletonsFilesTab {
    // Contenus de boutons (icône + libellé traduit) réutilisés par l'onglet Fichiers.
    val homeButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Home,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
    }

    /**
     * The icon's description is null because the Text beside it already names the action; the
     * upload, new file and new folder buttons all use this 6 dp gap.
     */
    val uploadButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Upload,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(6.dp))
        Text(CloudFilesStrings.upload())
    }

    val newFileButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.NoteAdd,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(6.dp))
        Text(CloudFilesStrings.newFile())
    }

    val newFolderButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.CreateNewFolder,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(6.dp))
        Text(CloudFilesStrings.newFolder())
    }

    /**
     * Move, compress and delete use a tighter 4 dp gap between icon and label instead of 6 dp.
     */
    val moveButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.DriveFileMove,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(4.dp))
        Text(CloudFilesStrings.move())
    }

    val compressButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.FolderZip,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(4.dp))
        Text(CloudFilesStrings.compress())
    }

    val deleteButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.DeleteOutline,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(4.dp))
        Text(CloudFilesStrings.delete())
    }
}
