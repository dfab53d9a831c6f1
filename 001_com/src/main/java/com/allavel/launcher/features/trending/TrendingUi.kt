package com.allavel.launcher.features.trending

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocalFireDepartment
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.SectionTitle
import com.allavel.launcher.ui.components.Switch
import com.allavel.launcher.ui.shell.FeatureContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.drop

/**
 * Flushes any pending install signal, then reacts to every later change of the instance list.
 * A no-op unless Trending is enabled.
 */
@Composable
fun TrendingEffects(context: FeatureContext) {
    if (!rememberBeta(BetaFeature.TRENDING)) return
    val trending = Trending.of(context.services)
    LaunchedEffect(Unit) {
        trending.flush()
        // The state flow hands its current value to a new collector, so drop(1) skips the value
        // the flush above has already handled.
        context.services.instances.state.drop(1).collect { trending.flush() }
    }
}

/**
 * The "Trending" strip. Lists the trending projects for [type] as a cover strip. Renders nothing
 * when Trending is disabled, the type has no trending signal, or the fetch fails or returns nothing.
 */
@Composable
fun TrendingRow(context: FeatureContext, type: ProjectType, modifier: Modifier = Modifier) {
    if (!rememberBeta(BetaFeature.TRENDING)) return
    val apiType = TrendingRules.typeOf(type) ?: return
    val services = context.services
    // Keyed on apiType, so the fetch restarts when the type maps to a different API type. It
    // starts empty, so nothing shows while loading.
    val cards by androidx.compose.runtime.produceState(emptyList<TrendingCard>(), apiType) {
        value = try {
            val entries = Trending.of(services).client.list(apiType)
            // Any work trendingCards starts must finish or be cancelled before value is set.
            coroutineScope { trendingCards(entries, services) }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            emptyList()
        }
    }
    // An empty list covers loading, failure and no results alike, so no title is shown in any of
    // them.
    if (cards.isEmpty()) return
    Column(
        modifier,
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        SectionTitle(TrendingStrings.title())
        androidx.compose.foundation.lazy.LazyRow(horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp)) {
            // Lazy keys must be unique. The provider prefix keeps equal project ids from different
            // providers apart.
            items(cards, key = { "${it.provider}:${it.projectId}" }) { card ->
                com.allavel.launcher.ui.components.BrowseProjectCard(
                    title = card.title,
                    icon = { ProjectIcon(card.iconUrl, modifier = Modifier.fillMaxSize()) },
                    badge = { ProjectTypeBadge(type) },
                    modifier = Modifier.width(140.dp),
                    description = card.description.ifBlank { null },
                    author = card.author,
                    downloads = card.downloads.takeIf { it > 0L }?.let { com.allavel.launcher.content.content_snapshot_download_count(it) },
                    providerBadge = { ProviderBadge(card.provider) },
                    onClick = { context.openProject(type, card.projectId) },
                )
            }
        }
    }
}

/** The "Share install counts" opt-in row. Renders nothing when Trending is disabled. */
@Composable
fun TrendingSettingsSection(context: FeatureContext) {
    if (!rememberBeta(BetaFeature.TRENDING)) return
    val services = context.services
    val settings by services.settings.state.collectAsState()
    com.allavel.launcher.features.settings.SettingsCard(TrendingStrings.card(), Icons.Outlined.LocalFireDepartment) {
        com.allavel.launcher.features.settings.LabeledRow(TrendingStrings.share(), TrendingStrings.shareHint()) {
            Switch(settings.shareInstallCounts, {
                services.settings.update { s -> s.copy(shareInstallCounts = it) }
                val trending = Trending.of(services)
                // Turning sharing off discards whatever is still pending.
                if (it) trending.optedIn() else trending.clearPending()
            })
        }
    }
}
