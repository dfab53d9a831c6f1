package com.allavel.launcher.features.servers.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.allavel.launcher.features.servers.ServerListing
import com.allavel.launcher.features.servers.ServerSource
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.ui.components.RemoteImage
import com.allavel.launcher.ui.shell.FeatureContext

// Hero section of the server detail card: a banner, the icon, the source badges,
// the summary, and two rows of chips.
@Composable
internal fun ColumnScope.heroContent(
    listing: ServerListing,
    compact: Boolean,
    live: LiveView,
    language: Language,
    context: FeatureContext,
) {
    Column {
        // The banner is skipped when its URL equals the icon URL, so the same image is never shown
        // twice. With no banner, the icon row starts the card.
        listing.bannerUrl
            ?.takeIf { it != listing.iconUrl }
            ?.let { bannerUrl ->
                RemoteImage(
                    url = bannerUrl,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(if (compact) 120.dp else 180.dp),
                    shape = MaterialTheme.shapes.extraLarge,
                )
            }
        // In compact mode the icon aligns to the top, because the text column beside it may be
        // taller.
        Row(
            modifier = Modifier.padding(18.dp),
            verticalAlignment = if (compact) Alignment.Top else Alignment.CenterVertically,
        ) {
            // Icône de l'enregistrement ; à défaut, le favicon diffusé par le
            // statut du serveur.
            ServerIcon(
                iconUrl = listing.iconUrl,
                size = if (compact) 64.dp else 88.dp,
                fallbackIconUrl = if (listing.iconUrl == null) live.status?.favicon else null,
            )
            Spacer(Modifier.width(16.dp))
            // weight(1f) gives this column the width left after the icon and spacer, so long text
            // wraps instead of pushing the icon aside.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // A listing whose only source is FAVORITE gets no badge row at all, rather than an
                // empty row that would still take a 10dp gap.
                if (listing.sources.any { it != ServerSource.FAVORITE }) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        SourceBadges(listing)
                    }
                }
                // A blank summary is left out so that spacedBy adds no empty gap for it.
                if (listing.summary.isNotBlank()) {
                    Text(
                        text = listing.summary,
                        style = MaterialTheme.typography.bodyLarge,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Chips de statut.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) { heroStatusChips(live, listing, language) }
                // Chips d'action.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    itemVerticalAlignment = Alignment.CenterVertically,
                ) { heroActionChips(context, listing) }
            }
        }
    }
}
