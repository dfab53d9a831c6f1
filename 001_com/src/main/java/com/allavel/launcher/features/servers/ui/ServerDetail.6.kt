package com.allavel.launcher.features.servers.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.net.ImagePolicy
import com.allavel.launcher.features.servers.ServerListing
import com.allavel.launcher.features.servers.ServersStrings
import com.allavel.launcher.ui.components.CircularProgressIndicator
import com.allavel.launcher.ui.components.RemoteImage
import com.allavel.launcher.ui.components.SectionTitle
import com.allavel.launcher.ui.richtext.MarkdownView
import com.allavel.launcher.ui.richtext.RichTextStyle

/**
 * Shared card frame: full width, 18dp padding, 12dp between children.
 */
@Composable
private fun SectionCard(content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.fillMaxWidth().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}

@Composable
private fun AboutCard(listing: ServerListing, loading: Boolean) {
    SectionCard {
        SectionTitle(ServersStrings.about())
        // The local copy lets the isNullOrBlank check smart-cast it to non-null.
        val description = listing.description
        // A blank description counts as missing. Text that is already present is shown even while
        // loading, so the spinner appears only when there is nothing to show yet.
        if (!description.isNullOrBlank()) {
            MarkdownView(description, ImagePolicy.AnyHost, style = RichTextStyle.Embedded)
        } else if (loading) {
            CircularProgressIndicator(Modifier.size(20.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, strokeWidth = 2.dp)
        } else {
            Text(ServersStrings.noDescription(), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }

        val shots = listing.screenshots
        // With no screenshots, the section and its title are left out entirely.
        if (shots.isNotEmpty()) {
            SectionTitle(ServersStrings.screenshots(), Modifier.padding(top = 6.dp))
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Only the first 12 screenshots are shown; any beyond that are dropped without
                // notice.
                shots.take(12).forEach { url ->
                    // 16:9 card.
                    RemoteImage(url, Modifier.width(240.dp).height(135.dp))
                }
            }
        }
    }
}
