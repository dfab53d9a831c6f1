/*
 * Three composables that draw nothing unless the TRENDING beta flag is on: one flushes the
 * Trending service's queue, one loads and shows a row of trending cards, and one offers the
 * share-install-counts switch. Each gets its Trending object from Trending.of(context.services),
 * so all three work against the same services. Turning the switch on calls optedIn, and turning it
 * off calls clearPending.
 */
package com.allavel.launcher.features.trending

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocalFireDepartment
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.settings.LabeledRow
import com.allavel.launcher.features.settings.SettingsCard
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.SectionTitle
import com.allavel.launcher.ui.components.Switch
import com.allavel.launcher.ui.shell.FeatureContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.drop

/**
 * Flushes the pending-install queue on start, and again whenever the
 * instance state changes afterwards.
 */
@Composable
fun TrendingEffects(context: FeatureContext) {
    val enabled = rememberBeta(BetaFeature.TRENDING)
    // Returning before LaunchedEffect means the effect never starts while the flag is off, and if
    // the flag turns off later, the effect leaves composition and its collection is cancelled.
    if (!enabled) return
    val trending = Trending.of(context.services)
    LaunchedEffect(Unit) {
        trending.flush()
        // drop(1) skips the first emission, which for a state flow is its current value, so
        // start-up flushes once rather than twice, and each later state change flushes again.
        context.services.instances.state.drop(1).collect {
            trending.flush()
        }
    }
}

/**
 * Row of trending cards for the given type. Hidden when the type has no
 * trending API type or when no cards could be loaded.
 */
@Composable
fun TrendingRow(
    context: FeatureContext,
    type: ProjectType,
    modifier: Modifier = Modifier
) {
    val enabled = rememberBeta(BetaFeature.TRENDING)
    if (!enabled) return
    val apiType = TrendingRules.typeOf(type) ?: return
    val services = context.services
    // The producer restarts whenever apiType changes; until loading finishes, cards stays empty
    // and the row stays hidden.
    val cards by produceState(initialValue = emptyList<TrendingCard>(), apiType) {
        value = try {
            val entries = Trending.of(services).client.list(apiType)
            coroutineScope { loadTrendingCards(entries, services) }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Any load failure becomes an empty list, which hides the whole row instead of showing
            // an error.
            emptyList<TrendingCard>()
        }
    }
    if (cards.isEmpty()) return

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        SectionTitle(TrendingStrings.title())
        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            val item = TrendingItemContent(cards, context, type)
            items(
                cards.size,
                key = { "${cards[it].provider}:${cards[it].projectId}" }
            ) { index ->
                item(this, index)
            }
        }
    }
}

/** Share-install-counts opt-in toggle. */
@Composable
fun TrendingSettingsSection(context: FeatureContext) {
    val enabled = rememberBeta(BetaFeature.TRENDING)
    if (!enabled) return
    val services = context.services
    val settings by services.settings.state.collectAsState()
    SettingsCard(title = TrendingStrings.card(), icon = Icons.Outlined.LocalFireDepartment) {
        LabeledRow(TrendingStrings.share(), TrendingStrings.shareHint()) {
            Switch(
                checked = settings.shareInstallCounts,
                onCheckedChange = { on ->
                    services.settings.update { it.copy(shareInstallCounts = on) }
                    val trending = Trending.of(services)
                    if (on) trending.optedIn() else trending.clearPending()
                }
            )
        }
    }
}
