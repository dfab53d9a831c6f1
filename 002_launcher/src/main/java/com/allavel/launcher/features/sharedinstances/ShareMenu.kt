package com.allavel.launcher.features.sharedinstances

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.shell.FeatureContext
import org.jetbrains.compose.resources.stringResource

/** Copies [url] to the clipboard and confirms with a notification. */
fun copyShareLink(services: AppServices, url: String) {
    DesktopIntegration.copyToClipboard(url)
    services.notifier.info(UiText.of(CommonStrings.shareLinkCopied))
}

/**
 * Per-instance menu entries: copies the share link when the user owns an active
 * link for [instance], otherwise offers to share it online unless [copyLinkOnly].
 */
@Composable
fun ShareMenuItems(
    context: FeatureContext,
    instance: Instance,
    onDismiss: () -> Unit,
    copyLinkOnly: Boolean = false,
) {
    val services = context.services
    val shared = services.getSharedInstances()
    // Collected as state so the entries recompose when links or status change.
    val snapshot by shared.links.collectAsState()
    val status by shared.status.collectAsState()
    // Only an unended link this user owns for this instance counts; joined or ended links fall
    // through to share online.
    val owned = snapshot.links.firstOrNull {
        it.instanceId == instance.id && it.role == SharedRole.OWNER && it.ended == null
    }
    if (owned != null) {
        // Summary is null when status is missing or not Owner; webUrl then receives a null url.
        val summary = (status[instance.id] as? SharedStatus.Owner)?.summary
        DropdownMenuItem(
            text = { Text(stringResource(CommonStrings.shareCopyLink)) },
            onClick = {
                onDismiss()
                copyShareLink(services, SharedRules.webUrl(owned.code, summary?.url))
            },
            leadingIcon = { Icon(Icons.Default.Share, contentDescription = null) },
        )
    } else if (!copyLinkOnly) {
        // Only records the pending request; nothing is shared here. With copyLinkOnly and no owned
        // link, no entry renders.
        DropdownMenuItem(
            text = { Text(stringResource(CommonStrings.shareOnline)) },
            onClick = {
                onDismiss()
                shared.pendingShare.value = instance.id
            },
            leadingIcon = { Icon(Icons.Default.Share, contentDescription = null) },
        )
    }
}
