/*
 * Holds prebuilt composable lambdas that fill the content, icon and label slots of buttons and
 * fields, with text drawn from the shared-instances, live-sync, account and common string sets.
 * Each value is built once, when the object is first accessed, so a caller that passes one hands
 * over the same lambda instance on every recomposition instead of a new one. Button slots take a
 * RowScope receiver, so the icon, spacer and text inside them lay out horizontally. The other
 * slots are plain lambdas. Strings are looked up inside each lambda body, so text is resolved each
 * time the lambda composes, not when the object initializes.
 */
package com.allavel.launcher.features.sharedinstances

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudSync
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.Login
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material.icons.outlined.Publish
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.allavel.launcher.i18n.AccountStrings
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.invoke

/* ComposableSingletonsSharedInstancesUi.kt — lambdas estáticas (cache de recomposição). */
internal object ComposableSingletonsSharedInstancesUi {

    /**
     * The icon is 18dp with a 6dp gap before the label. Its contentDescription is null because the
     * Text beside it carries the label.
     */
    val publishUpdateButtonContent: @Composable (RowScope.() -> Unit) = {
        Icon(Icons.Outlined.Publish, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(SharedInstancesStrings.publishUpdate())
    }

    val closeTextButtonContent: @Composable (RowScope.() -> Unit) = {
        Text(CommonStrings.close())
    }

    val iosShareIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.IosShare, contentDescription = null)
    }

    /**
     * Uses an 8dp gap instead of the 6dp used by the other icon-and-text button contents.
     */
    val signInAllavelButtonContent: @Composable (RowScope.() -> Unit) = {
        Icon(Icons.Outlined.Login, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(AccountStrings.signInAllavel())
    }

    val cancelTextButtonContent: @Composable (RowScope.() -> Unit) = {
        Text(CommonStrings.cancel())
    }

    /**
     * Draws the same icon, spacing and text as publishUpdateButtonContent, but as a separate
     * lambda instance.
     */
    val publishUpdateTonalButtonContent: @Composable (RowScope.() -> Unit) = {
        Icon(Icons.Outlined.Publish, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(SharedInstancesStrings.publishUpdate())
    }

    /**
     * The label uses the theme's error color, read from MaterialTheme at composition time, so it
     * follows whichever color scheme is active.
     */
    val removeTextButtonContent: @Composable (RowScope.() -> Unit) = {
        Text(SharedInstancesStrings.remove(), color = MaterialTheme.colorScheme.error)
    }

    val saveAccessOutlinedButtonContent: @Composable (RowScope.() -> Unit) = {
        Text(SharedInstancesStrings.saveAccess())
    }

    val nameText: @Composable () -> Unit = {
        Text(SharedInstancesStrings.name())
    }

    val renameOutlinedButtonContent: @Composable (RowScope.() -> Unit) = {
        Text(SharedInstancesStrings.rename())
    }

    /**
     * Both the icon tint and the text use the error color, so the whole button content is drawn in
     * the destructive style.
     */
    val stopSharingOutlinedButtonContent: @Composable (RowScope.() -> Unit) = {
        Icon(
            Icons.Outlined.DeleteOutline,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.error,
        )
        Spacer(Modifier.width(6.dp))
        Text(SharedInstancesStrings.stopSharing(), color = MaterialTheme.colorScheme.error)
    }

    /**
     * Renders exactly what cancelTextButtonContent does. The numbered variants up to
     * cancelTextButtonContent5 all show CommonStrings.cancel().
     */
    val cancelTextButtonContent2: @Composable (RowScope.() -> Unit) = {
        Text(CommonStrings.cancel())
    }

    val publishIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Publish, contentDescription = null)
    }

    val publishUpdateText: @Composable () -> Unit = {
        Text(SharedInstancesStrings.publishUpdate())
    }

    val changelogLabelText: @Composable () -> Unit = {
        Text(SharedInstancesStrings.changelogLabel())
    }

    val checkNowOutlinedButtonContent: @Composable (RowScope.() -> Unit) = {
        Text(SharedInstancesStrings.checkNow())
    }

    /**
     * Uses the same 18dp icon and 6dp spacing layout as the publish button contents, with the
     * logout icon.
     */
    val leaveOutlinedButtonContent: @Composable (RowScope.() -> Unit) = {
        Icon(Icons.Outlined.Logout, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(SharedInstancesStrings.leave())
    }

    val cancelTextButtonContent3: @Composable (RowScope.() -> Unit) = {
        Text(CommonStrings.cancel())
    }

    /**
     * A standalone icon slot with no receiver and a null contentDescription, like iosShareIcon and
     * groupIcon.
     */
    val cloudSyncIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.CloudSync, contentDescription = null)
    }

    val cancelTextButtonContent4: @Composable (RowScope.() -> Unit) = {
        Text(CommonStrings.cancel())
    }

    val groupIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Group, contentDescription = null)
    }

    /**
     * Text comes from LiveSyncStrings rather than SharedInstancesStrings, as does guardTitleText.
     */
    val joinAnywayTextButtonContent: @Composable (RowScope.() -> Unit) = {
        Text(LiveSyncStrings.joinAnyway())
    }

    val cancelTextButtonContent5: @Composable (RowScope.() -> Unit) = {
        Text(CommonStrings.cancel())
    }

    /**
     * A plain title-slot lambda that resolves LiveSyncStrings.guardTitle() each time it composes.
     */
    val guardTitleText: @Composable () -> Unit = {
        Text(LiveSyncStrings.guardTitle())
    }
}
