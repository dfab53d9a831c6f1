/*
 * Shows a player's statistics for one world, or for all worlds of an instance when the destination
 * has no folder. WorldStatsScreen loads a StatsReport on the IO dispatcher through
 * services.worldStats.report and renders one of three states: loading spinner, error banner with
 * retry, or the stats. The stats view has a row of StatTile values, an AdvancementsCard and
 * TopList/TopCard lists. Picking a player chip writes its uuid into state, which reloads the
 * report. The distance helper turns centimetre totals into metre or kilometre text.
 */
package com.allavel.launcher.features.worlds.stats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.allavel.launcher.features.worlds.formatDateTime
import com.allavel.launcher.features.worlds.stats.WorldStatsStrings as ss
import com.allavel.launcher.game.world.stats.PlayerStats
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.CircularProgressIndicator
import com.allavel.launcher.ui.components.EmptyState
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.components.Formatters
import com.allavel.launcher.ui.components.LinearProgressIndicator
import com.allavel.launcher.ui.components.ScreenHeader
import com.allavel.launcher.ui.components.TooltipIconButton
import com.allavel.launcher.ui.shell.FeatureContext
import java.text.NumberFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
internal fun WorldStatsScreen(context: FeatureContext, dest: WorldStatsDestination) {
    val services = context.services
    val language = LocalLanguage.current
    // Counter used only as a produceState key, so incrementing it from the refresh button or the
    // error retry restarts the load.
    var reload by remember { mutableIntStateOf(0) }
    // Joueur sélectionné par les chips (null tant qu'aucun choix).
    var uuid by remember(dest) { mutableStateOf<String?>(null) }
    // The state starts at null, which the when below treats as loading. A change in dest, uuid,
    // reload or language cancels and restarts the producer. runCatching turns an exception thrown
    // by report into a failed Result, so it shows as a banner instead of escaping the composable.
    val report by produceState<Result<StatsReport>?>(null, dest, uuid, reload, language) {
        value = runCatching { withContext(Dispatchers.IO) { services.worldStats.report(dest.instanceId, dest.folder, uuid, language) } }
    }
    val title = dest.title
    // A null folder marks the all-worlds view; the same test gates the per-world card further
    // down.
    val titleText = if (dest.folder == null) ss.allWorlds() else ss.title()
    // Compact windows get 16dp of side padding, wider ones 28dp.
    val pad = if (context.windowSize.isCompact) 16.dp else 28.dp

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = pad, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        ScreenHeader(title, subtitle = titleText, onBack = context.navigator) {
            TooltipIconButton(Icons.Outlined.Refresh, ss.reload(), onClick = { reload++ })
        }
        when {
            report == null -> Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
            }
            // Falls back to an empty message when the exception has none; the banner action
            // retries by bumping reload.
            report!!.isFailure -> ErrorBanner(message = ss.loadError(report!!.exceptionOrNull()?.message ?: "")) {
                reload++
            }
            else -> {
                // Cannot throw here, because the failure case was handled by the branch above.
                val r = report!!.getOrThrow()
                // A successful report with no player shows the empty state instead of any stats.
                if (r.player == null) {
                    EmptyState(
                        icon = Icons.Outlined.BarChart,
                        title = ss.emptyTitle(),
                        message = ss.emptyBody(),
                    )
                } else {
                    // Remembered per language so counts use that locale's grouping, for example
                    // 12345 becomes "12,345" with an English locale.
                    val nf = remember(language) { NumberFormat.getIntegerInstance(language.locale) }
                    // Sélecteur du profil quand plusieurs joueurs ont des
                    // stats dans le monde.
                    if (r.players.size > 1) {
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            for (p in r.players) {
                                // The chip whose uuid matches the report's player is shown as
                                // selected. Clicking stores that uuid, which is a produceState key
                                // and triggers a new report.
                                FilterChip(
                                    selected = p.uuid == r.player?.uuid,
                                    onClick = { uuid = p.uuid },
                                    label = { Text(p.label) },
                                )
                            }
                        }
                    }
                    val st = r.total
                    // widthIn(max=1100) limite la largeur de lecture sur
                    // les grandes fenêtres.
                    Column(
                        Modifier.widthIn(max = 1100.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // Divides ticks by 20 per second before formatting, so 72000 ticks
                            // become 3600 seconds; leftover ticks are dropped by integer division.
                            StatTile(ss.playTime(), Formatters.playtime(st.playTicks / 20, language))
                            StatTile(ss.blocksMined(), nf.format(st.blocksMined))
                            StatTile(ss.mobsKilled(), nf.format(st.mobKills))
                            StatTile(ss.deaths(), nf.format(st.deaths))
                            StatTile(ss.itemsCrafted(), nf.format(st.itemsCrafted))
                            // Each per-mode value is widened to Long and then summed, giving one
                            // total in centimetres for the distance helper.
                            StatTile(ss.distance(), distance(st.distances.sumOf { it.second.toLong() }, nf))
                            // Jump count read from the custom statistics under the "jump" key.
                            StatTile(ss.jumps(), nf.format(st.custom("jump")))
                        }
                        AdvancementsCard(r, language)
                        // Cartes à largeur fixe dans un FlowRow.
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // Distance détaillée par mode de déplacement.
                            if (st.distances.isNotEmpty()) {
                                // Each (stat id, centimetres) pair becomes a display name from
                                // r.game.statName and a formatted distance, in the order of
                                // st.distances.
                                TopCard(ss.distanceBy(), st.distances.map { (id, v) ->
                                    r.game.statName(id) to distance(v.toLong(), nf)
                                })
                            }
                            // Tops par catégorie ; les noms passent par r.game.
                            TopList(ss.topMined(), st, "mined", r, nf)
                            // Each TopList composes nothing when its category is empty, so the
                            // FlowRow only holds cards that have rows.
                            TopList(ss.topKilled(), st, "killed", r, nf)
                            TopList(ss.topCrafted(), st, "crafted", r, nf)
                            TopList(ss.topUsed(), st, "used", r, nf)
                            TopList(ss.topKilledBy(), st, "killed_by", r, nf)
                        }
                        // Shown only in the all-worlds view with more than one world. Worlds are
                        // sorted by play time descending, with missing stats counting as 0. A
                        // world with an error shows the unreadable label instead of a time.
                        if (dest.folder == null && r.worlds.size > 1) {
                            TopCard(ss.perWorld(), r.worlds
                                .sortedByDescending { it.stats?.playTicks ?: 0L }
                                .map { w -> w.name to
                                    if (w.error == null) Formatters.playtime((w.stats?.playTicks ?: 0L) / 20, language)
                                    else ss.unreadable()
                                }, wide = true)
                        }
                        // Each world that failed to read also gets its own banner with the world
                        // name and error text, below the cards.
                        for (w in r.worlds.filter { it.error != null }) {
                            ErrorBanner(message = ss.worldError(w.name, w.error ?: ""))
                        }
                    }
                }
            }
        }
    }
}

/** Distance parcourue : mètres en deçà du kilomètre, km au-delà. */
fun distance(cm: Long, nf: NumberFormat): String =
    if (cm >= 100_000) (nf.clone() as NumberFormat).let { fmt ->
        fmt.minimumFractionDigits = 1
        // Works on a clone so that setting one fraction digit does not change the shared,
        // remembered formatter used for plain counts.
        fmt.maximumFractionDigits = 1
        // Floating division keeps the fraction: 250000 cm gives 2.5, shown as "2.5 km". Below
        // 100000 cm the else branch divides by 100 as integers, so 4550 cm gives "45 m".
        fmt.format(cm / 100_000.0) + " km"
    } else "${nf.format(cm / 100)} m"

/**
 * Value in large type above its label, on a card at least 150dp wide, so tiles in a FlowRow wrap
 * to new lines instead of shrinking.
 */
@Composable
private fun StatTile(label: String, value: String) {
    Card(
        modifier = Modifier.widthIn(min = 150.dp),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            Text(value, style = MaterialTheme.typography.titleLarge)
            Text(label, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** Top d'une catégorie (mined/killed/crafted/used/killed_by), les
 *  noms passent par r.game.name. Catégorie vide → pas de carte. */
@Composable
private fun TopList(title: String, stats: PlayerStats, category: String, r: StatsReport, nf: NumberFormat) {
    // Entries are (id, count) pairs from the player's stats for that category key; an empty result
    // returns before any card is composed.
    val top = stats.top(category)
    if (top.isEmpty()) return
    // Ids are turned into display names through r.game.name and counts are formatted with the
    // locale formatter.
    TopCard(title, top.map { (id, n) -> r.game.name(id) to nf.format(n) })
}

/**
 * Fixed width of 300dp, or 520dp when wide, keeps cards in a FlowRow aligned. In each row the name
 * takes the remaining width through weight and is cut to one line with an ellipsis; the value
 * stays at its natural width on the right.
 */
@Composable
private fun TopCard(title: String, rows: List<Pair<String, String>>, wide: Boolean = false) {
    Card(
        modifier = Modifier.width(if (wide) 520.dp else 300.dp),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            for ((name, value) in rows) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(name, style = MaterialTheme.typography.bodyMedium,
                        overflow = TextOverflow.Ellipsis, maxLines = 1, modifier = Modifier.weight(1f))
                    Spacer(Modifier.width(8.dp))
                    Text(value, style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}

/**
 * Full-width card: a header, then either vanilla progress or a plain done count, then the most
 * recent dated advancements.
 */
@Composable
private fun AdvancementsCard(r: StatsReport, language: Language) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.EmojiEvents, contentDescription = null, modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(10.dp))
                Text(ss.advancements(), style = MaterialTheme.typography.titleMedium)
            }
            // A total of 0 means the advancement list is unknown; the else branch then shows a
            // count without a bar, which also avoids dividing by zero below.
            val total = r.game.advancements.size
            if (total > 0) {
                // Progression vanilla : compteur "x / total" + barre.
                // Les autres succès s'affichent à part.
                Text(ss.advancementProgress(r.vanillaDone, total),
                    style = MaterialTheme.typography.bodyLarge)
                LinearProgressIndicator(
                    progress = { r.vanillaDone.toFloat() / total.toFloat() },
                    modifier = Modifier.fillMaxWidth(),
                )
                // Advancements counted outside the vanilla total get a separate line, only when at
                // least one is done.
                if (r.otherDone > 0) {
                    Text(ss.otherAdvancements(r.otherDone),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            } else {
                // Total inconnu : nombre de succès obtenus, sans barre.
                Text(ss.advancementsDoneNoTotal(r.advancements.done.size),
                    style = MaterialTheme.typography.bodyLarge)
                // Tells the user that no total is known, so the count above has no denominator.
                Text(ss.totalUnknown(), style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Huit derniers succès datés.
            val recent = r.advancements.done.entries
                .filter { it.value != null }
                .sortedByDescending { it.value!! }
                .take(8)
            // Undated entries are dropped, the rest are sorted newest first and capped at eight;
            // the section is hidden when none are dated.
            if (recent.isNotEmpty()) {
                Text(ss.recent(), style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier.padding(top = 4.dp))
                for ((key, date) in recent) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(r.game.advancementTitle(key),
                            style = MaterialTheme.typography.bodyMedium,
                            overflow = TextOverflow.Ellipsis, maxLines = 1, modifier = Modifier.weight(1f))
                        // The non-null assertion holds because undated entries were filtered out
                        // before taking the recent list.
                        Text(formatDateTime(date!!, language),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }
}
