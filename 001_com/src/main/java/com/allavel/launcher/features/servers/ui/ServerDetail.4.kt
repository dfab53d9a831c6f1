package com.allavel.launcher.features.servers.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.features.servers.ServerListing
import com.allavel.launcher.features.servers.ServerSource
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.ui.shell.FeatureContext

// Action row of the server hero: join, copy address and the external links.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun Hero(
    context: FeatureContext,
    listing: ServerListing,
) {
    // Buttons wrap onto further rows when the width runs out, keeping 8dp gaps both ways.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        JoinButton(context, listing, joinable = true)
        // Read into a local so the null check below also covers the value captured by the lambda.
        val address = listing.address
        if (address != null) {
            // Remembered per address and context, so recompositions reuse one click handler and a
            // changed address or context builds a new one.
            val onCopy =
                remember(address, context) {
                    {
                        DesktopIntegration.copyToClipboard(address.toString())
                        // The copy itself gives no visible feedback, so a notice confirms it.
                        context.services.notifier.info(UiText.of(CommonStrings.copied))
                    }
                }
            OutlinedButton(onClick = onCopy) {
                CopyAddressLabel()
            }
        }
        // External page links.
        listing.listingFrom(ServerSource.ANYSERVER)?.pageUrl?.let { url ->
            val onOpen = remember(url) { { DesktopIntegration.openUrl(url) } }
            OutlinedButton(onClick = onOpen) {
                AnyserverLabel()
            }
        }
        // Each link button appears only when its source listing and URL are non-null, in this
        // fixed order.
        listing.listingFrom(ServerSource.MODRINTH)?.pageUrl?.let { url ->
            val onOpen = remember(url) { { DesktopIntegration.openUrl(url) } }
            OutlinedButton(onClick = onOpen) {
                ModrinthLabel()
            }
        }
        listing.discordUrl?.let { url ->
            val onOpen = remember(url) { { DesktopIntegration.openUrl(url) } }
            OutlinedButton(onClick = onOpen) {
                DiscordLabel()
            }
        }
        listing.websiteUrl?.let { url ->
            val onOpen = remember(url) { { DesktopIntegration.openUrl(url) } }
            OutlinedButton(onClick = onOpen) {
                WebsiteLabel()
            }
        }
        listing.storeUrl?.let { url ->
            val onOpen = remember(url) { { DesktopIntegration.openUrl(url) } }
            OutlinedButton(onClick = onOpen) {
                StoreLabel()
            }
        }
    }
}
