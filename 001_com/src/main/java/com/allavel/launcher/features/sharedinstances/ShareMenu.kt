package com.allavel.launcher.features.sharedinstances

import com.allavel.launcher.i18n.invoke
import androidx.compose.material3.DropdownMenuItem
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

/**
 * The "Share instance…/Copy share link" action for [instance], as DropdownMenuItems. A click on
 * "Share instance…" sets [SharedInstances.pendingShare] to the instance id.
 *
 * When [instance] already has an active owned link, a "copy link" item is shown as well, and
 * "Share" opens the owner's panel. With [copyLinkOnly] set, only the copy item can render.
 */
@Composable
fun ShareMenuItems(context: FeatureContext, instance: Instance, onDismiss: () -> Unit, copyLinkOnly: Boolean = false) {
    val services = context.services
    val shared = services.sharedInstances
    // Both flows are collected as state, so the menu recomposes and switches between the copy and
    // share items when links or status change.
    val links by shared.links.collectAsState()
    val status by shared.status.collectAsState()
    // A link counts as owned only if it belongs to this instance, has the OWNER role and has no
    // end set. If several match, the first in the list wins.
    val owned = links.links.firstOrNull { it.instanceId == instance.id && it.role == SharedRole.OWNER && it.ended == null }
    if (owned != null) {
        // Use the cached owner summary's URL when present, otherwise build the link from the code alone.
        val summary = (status[instance.id] as? SharedStatus.Owner)?.summary
        DropdownMenuItem(
            text = { Text(SharedInstancesStrings.copyLinkMenu()) },
            onClick = { onDismiss(); copyShareLink(services, SharedRules.webUrl(owned.code, summary?.url)) },
        )
    }
    if (!copyLinkOnly) {
        // The menu is dismissed before pendingShare is set, within the same click.
        DropdownMenuItem(
            text = { Text(SharedInstancesStrings.share()) },
            onClick = { onDismiss(); shared.pendingShare.value = instance.id },
        )
    }
}

/** Copy [url] to the clipboard + confirm inline. */
fun copyShareLink(services: AppServices, url: String) {
    // The confirmation always follows the copy; no result from the clipboard call is checked.
    DesktopIntegration.copyToClipboard(url)
    services.notifier.info(UiText.of(CommonStrings.shareLinkCopied))
}
