package com.allavel.launcher.features.friends

import androidx.compose.material3.AssistChip
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.SectionTitle
import com.allavel.launcher.ui.components.TooltipIconButton
import com.allavel.launcher.ui.shell.FeatureContext

@Composable
fun ShowcaseSection(context: FeatureContext, showcase: FriendShowcase) {
    // With the beta flag off, nothing is drawn, not even the title.
    if (!rememberBeta(BetaFeature.PROFILE_SHOWCASE)) return
    val services = context.services
    SectionTitle(SocialStrings.showcaseSection())
    // The placeholder shows only when all three fields are empty. A playtime of zero is not null,
    // so it still counts as content.
    if (showcase.instances.isEmpty() && showcase.serversPlayed.isEmpty() && showcase.playtimeHours == null) {
        Text(SocialStrings.nothingShown(), color = MaterialTheme.colorScheme.onSurfaceVariant)
        return
    }
    showcase.playtimeHours?.let { hours ->
        Text(SocialStrings.hoursPlayed(hours), style = MaterialTheme.typography.bodyLarge)
    }
    if (showcase.instances.isNotEmpty()) {
        Text(SocialStrings.favouriteInstances(), style = MaterialTheme.typography.labelLarge)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            showcaseSectionItems(showcase)
        }
    }
    if (showcase.serversPlayed.isNotEmpty()) {
        Text(SocialStrings.serversPlayed(), style = MaterialTheme.typography.labelLarge)
        showcase.serversPlayed.forEach { server ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The unfilled weight lets a long address shrink to leave room for the copy
                // button, without stretching short ones.
                Text(server, modifier = Modifier.weight(1f, fill = false), style = MaterialTheme.typography.bodyMedium)
                // Keyed on the address and services, so each row keeps the same click lambda
                // across recompositions and gets a new one only when either changes.
                val onCopyServer = remember(server, services) {
                    {
                        DesktopIntegration.copyToClipboard(server)
                        services.notifier.info(UiText.of(FriendsStrings.addressCopied))
                    }
                }
                TooltipIconButton(Icons.Outlined.ContentCopy, FriendsStrings.copyAddress(), onCopyServer)
            }
        }
    }
}

/**
 * Needs a FlowRow receiver. It adds one chip per showcased instance, in showcase order.
 */
@Composable
private fun FlowRowScope.showcaseSectionItems(showcase: FriendShowcase) {
    showcase.instances.forEach { i ->
        AssistChip(
            onClick = {},
            label = { Text("${i.name} · ${FriendsLogic.gameLabel(FriendGame(i.mcVersion, i.loader))}") },
        )
    }
}
