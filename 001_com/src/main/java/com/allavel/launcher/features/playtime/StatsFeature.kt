/*
 * Registers a "stats" shell feature and draws its playtime statistics page. ShellEffects looks up
 * PlaytimeService and starts it once. StatsScreen collects three flows as Compose state: the
 * service's session records, the instance list and the set of running games. It also keeps a clock
 * value, and these feed service.stats(now), whose today, days, weeks and servers results fill a
 * column of cards. Per-instance totals come from instance playtimeSeconds instead of the stats
 * result. Bars and HorizontalBars scale each value against the largest value in their own list.
 */
package com.allavel.launcher.features.playtime

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.ui.shell.Feature
import com.allavel.launcher.ui.shell.FeatureContext
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.Formatters
import com.allavel.launcher.ui.components.PageColumn
import com.allavel.launcher.ui.components.ScreenHeader
import com.allavel.launcher.ui.theme.extended
import kotlinx.coroutines.delay
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

/**
 * "Stats" feature displaying gameplay time tracked by [PlaytimeService].
 *
 * Gated behind the [BetaFeature.PLAYTIME_STATS] beta flag.
 */
object StatsFeature : Feature {

    override val id = "stats"
    override val order = 75
    override val title = PlaytimeStrings.title

    // Bar chart icon in outlined and filled styles.
    override val icon = Icons.Outlined.BarChart
    override val selectedIcon = Icons.Filled.BarChart

    override val beta = BetaFeature.PLAYTIME_STATS

    @Composable
    override fun Content(context: FeatureContext) = StatsScreen(context)

    @Composable
    override fun ShellEffects(context: FeatureContext) {
        // remember keeps one looked-up service across recompositions, so the effect below starts
        // that same instance.
        val service = remember { PlaytimeService.of(context.services) }
        // Start the playtime service once when the shell effects enter composition.
        LaunchedEffect(Unit) { service.start() }
    }
}

/** Playtime statistics: today, recent days and weeks as bar charts, plus per-instance
 *  and per-server totals. */
@Composable
fun StatsScreen(context: FeatureContext) {
    val services = context.services
    val service = remember { PlaytimeService.of(services) }
    val language = LocalLanguage.current
    // Each collected flow triggers recomposition when it emits, and the keyed remember for stats
    // below then recomputes.
    val records by service.sessions.collectAsState()
    val instances by services.instances.state.collectAsState()
    val running by services.launcher.running.collectAsState()
    // The clock lives in Compose state so that moving it forward is enough to recompute the stats
    // while nothing else changes.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // While a game is running, refresh the clock every 30 s so the stats stay current.
    LaunchedEffect(running) {
        // The loop tests the running value captured when the effect launched, so a non-empty loop
        // only ends when a change of running cancels and restarts the effect.
        while (running.isNotEmpty()) {
            delay(30_000)
            now = System.currentTimeMillis()
        }
        // This is reached only when the effect launched with nothing running, so the clock is
        // refreshed once after the last game stops.
        now = System.currentTimeMillis()
    }
    // Stats are recomputed whenever the records, the running set or the clock change, and now is
    // passed in so every figure is measured against the same instant.
    val stats = remember(records, running, now) { service.stats(now) }
    val scroll = rememberScrollState()
    // Compact windows get 16 dp of horizontal padding instead of 28 dp.
    val compact = context.windowSize.isCompact()

    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().verticalScroll(scroll).padding(horizontal = if (compact) 16.dp else 28.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            PageColumn(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                ScreenHeader(PlaytimeStrings.title(), subtitle = PlaytimeStrings.subtitle())
                StatsCard(PlaytimeStrings.today(), Icons.Outlined.Timer) {
                    Text(
                        Formatters.playtime(stats.today, language),
                        style = MaterialTheme.typography.headlineMedium,
                    )
                }
                // The formatter is rebuilt only when the language changes. Its locale tag is the
                // lowercased enum name, so a name of EN would give the tag "en".
                val dayFormat = remember(language) {
                    DateTimeFormatter.ofPattern("d MMM", Locale.forLanguageTag(language.name.lowercase()))
                }
                StatsCard(PlaytimeStrings.last7(), Icons.Outlined.BarChart) {
                    // Each day becomes a short weekday name in the same locale, paired with its
                    // seconds.
                    Bars(
                        stats.days.map { (d, s) ->
                            d.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.forLanguageTag(language.name.lowercase())) to s
                        },
                        language,
                    )
                }
                StatsCard(PlaytimeStrings.weeks(), Icons.Outlined.BarChart) {
                    // Weekly bars are labelled by the date from stats.weeks in "d MMM" form, for
                    // example "3 Mar".
                    Bars(stats.weeks.map { (d, s) -> d.format(dayFormat) to s }, language)
                }
                StatsCard(PlaytimeStrings.perInstance(), Icons.Outlined.BarChart) {
                    Text(
                        PlaytimeStrings.perInstanceHint(),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // The grand total sums every instance, including those with zero seconds,
                    // which the rows below leave out.
                    val total = PlaytimeStrings.totalAll(Formatters.playtime(instances.instances.sumOf { it.playtimeSeconds }, language))
                    Text(total, style = MaterialTheme.typography.titleSmall)
                    // Instances are ranked by descending seconds so the longest-played one comes
                    // first and sets the bar scale.
                    val rows = instances.instances
                        .filter { it.playtimeSeconds > 0 }
                        .sortedByDescending { it.playtimeSeconds }
                        .map { it.name to it.playtimeSeconds }
                    if (rows.isEmpty()) {
                        Text(PlaytimeStrings.noPlaytime(), style = MaterialTheme.typography.bodyMedium)
                    } else {
                        HorizontalBars(rows, language)
                    }
                }
                StatsCard(PlaytimeStrings.perServer(), Icons.Outlined.BarChart) {
                    Text(
                        PlaytimeStrings.perServerHint(),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    if (stats.servers.isEmpty()) {
                        Text(PlaytimeStrings.noServers(), style = MaterialTheme.typography.bodyMedium)
                    } else {
                        // Only the first 15 servers are shown, in the order service.stats returned
                        // them.
                        HorizontalBars(stats.servers.take(15).map { it.server to it.seconds }, language)
                    }
                }
            }
        }
        // The scrollbar is overlaid on the right edge of the Box and shares the column's scroll
        // state, so it tracks the scrolled content.
        VerticalScrollbar(
            adapter = rememberScrollbarAdapter(scroll),
            modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
        )
    }
}

@Composable
private fun StatsCard(title: String, icon: ImageVector, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(icon, null, Modifier.size(20.dp))
                Spacer(Modifier.width(10.dp))
                Text(title, style = MaterialTheme.typography.titleMedium)
            }
            // Caller content is placed under the header in the same 20 dp padded column, with 12
            // dp spacing.
            content()
        }
    }
}

/** Equal-width vertical bars scaled to the maximum value. */
@Composable
private fun Bars(values: List<Pair<String, Long>>, language: Language) {
    // The max is held at 1 or more so the division below never divides by zero. An empty list or
    // all-zero values give 1.
    val max = values.maxOfOrNull { it.second }?.coerceAtLeast(1L) ?: 1L
    Row(
        Modifier.fillMaxWidth().height(150.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        for ((label, seconds) in values) {
            // weight(1f) gives every bar an equal share of the row width. Bottom arrangement keeps
            // the bars on a shared baseline.
            Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.Bottom, horizontalAlignment = Alignment.CenterHorizontally) {
                // Only non-zero bars carry a duration label, and Clip cuts it rather than
                // wrapping.
                if (seconds > 0) {
                    Text(Formatters.playtime(seconds, language), style = MaterialTheme.typography.labelSmall, overflow = TextOverflow.Clip, maxLines = 1)
                }
                // The bar height is 100 dp times seconds over max, so 1800 s against a max of 3600
                // s gives 50 dp. Non-zero bars are at least 3 dp tall, and zero bars are drawn as
                // a 1 dp outline-coloured stub. The remaining space in the 150 dp row holds the
                // labels.
                val height = (100.dp * (seconds.toFloat() / max)).coerceAtLeast(if (seconds > 0) 3.dp else 1.dp)
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(height)
                        .clip(MaterialTheme.shapes.extraSmall)
                        .background(if (seconds > 0) MaterialTheme.extended.accent else MaterialTheme.colorScheme.outlineVariant),
                )
                Spacer(Modifier.height(4.dp))
                Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
            }
        }
    }
}

/** Horizontal bar list scaled to the maximum value. */
@Composable
private fun HorizontalBars(rows: List<Pair<String, Long>>, language: Language) {
    // The same floor of 1 applies, so an empty list gives 1 and the loop below draws nothing.
    val max = rows.maxOfOrNull { it.second }?.coerceAtLeast(1L) ?: 1L
    for ((label, seconds) in rows) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row {
                // The label takes the free width and ellipsizes, so the duration text on the right
                // is never pushed out.
                Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium, overflow = TextOverflow.Ellipsis, maxLines = 1)
                Text(Formatters.playtime(seconds, language), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The full-width 6 dp track is drawn behind the accent fill, so short values still
            // show how much of the scale they reach.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .clip(MaterialTheme.shapes.extraSmall)
                    .background(MaterialTheme.colorScheme.surfaceContainerHighest),
            ) {
                Box(
                    Modifier
                        .fillMaxWidth(seconds.toFloat() / max)
                        .fillMaxHeight()
                        .background(MaterialTheme.extended.accent),
                )
            }
        }
    }
}
