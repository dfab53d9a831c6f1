/*
 * Shows a benchmark card for one instance: it lets the user arm a benchmark and start the game,
 * shows a status line, and, when two runs can be paired, shows a table of before/after FPS figures
 * with percentage deltas and warning lines. BenchmarkCard reads the runner's state and uses the
 * collected changes value as a remember key, so runs and the applied time are reloaded only when
 * the runner reports a change. The chosen pair feeds BenchmarkRunner.compare, and ComparisonTable
 * and MetricRow lay out the results. The header row and the metric rows use the same column
 * weights (1.4, 1, 1, 0.8) so the labels line up with the numbers.
 */
package com.allavel.launcher.features.perf.benchmark

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.allavel.launcher.features.modtools.boost.perfSetState
import com.allavel.launcher.features.perf.perf
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.accentButtonColors
import com.allavel.launcher.ui.shell.FeatureContext
import com.allavel.launcher.ui.theme.extended
import java.util.Locale

@Composable
fun BenchmarkCard(context: FeatureContext, instance: Instance, modifier: Modifier = Modifier) {
    val runner = context.services.perf.benchmark
    // Every new changes value recomposes the card and invalidates the remember blocks keyed on it
    // below.
    val changes by runner.changes.collectAsState()
    val refusal = runner.refusal(instance)
    // A negative changes value forces armed to false whatever the runner reports for the instance.
    val armed = changes >= 0 && runner.isArmed(instance.id)
    val runs = remember(instance.id, changes) { runner.runs(instance.id) }
    val appliedAt = remember(instance.id, changes) {
        // runCatching turns any failure reading the perf set state into null, which is handled the
        // same way as having no applied time.
        runCatching { context.services.perfSetState.read(instance.id)?.appliedAt }.getOrNull()
    }
    // pick may return null, and then no comparison is computed and no table is shown.
    val pair = remember(runs, appliedAt) { BenchmarkRunner.pick(runs, appliedAt) }
    val comparison = remember(pair) { pair?.let { BenchmarkRunner.compare(it) } }
    val muted = MaterialTheme.colorScheme.onSurfaceVariant

    Surface(modifier = modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surfaceContainer) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Speed, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text(BenchmarkStrings.title(), modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                // When armed, the header offers a text button that disarms. Otherwise a Run button
                // appears only if there is no refusal, and a refused instance gets no action at
                // all.
                if (armed) TextButton(onClick = { runner.disarm(instance.id) }) { Text(BenchmarkStrings.armed()) } else if (refusal == null) {
                    // The game is launched only when arm returns null. Any non-null result leaves
                    // the instance unplayed.
                    Button(onClick = { if (runner.arm(instance) == null) context.shell.play(instance.id) }, colors = accentButtonColors()) {
                        Icon(Icons.Outlined.Speed, contentDescription = null, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(6.dp))
                        Text(BenchmarkStrings.run())
                    }
                }
            }
            // Armed takes priority over any refusal. Refusal values other than the two named ones,
            // and no refusal at all, fall through to the intro text.
            val stateText = when {
                armed -> BenchmarkStrings.armed()
                refusal == BenchmarkRefusal.UNSUPPORTED_VERSION -> BenchmarkStrings.unsupported()
                refusal == BenchmarkRefusal.NO_CLIENT -> BenchmarkStrings.needClient()
                else -> BenchmarkStrings.intro(60)
            }
            Text(stateText, color = muted, style = MaterialTheme.typography.bodySmall)
            // comparison comes from pair?.let, so a non-null comparison implies a non-null pair.
            // The extra check lets pair be smart-cast for the call below.
            if (comparison != null && pair != null) {
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                ComparisonTable(pair, comparison)
                // Each entry returned for the flags is invoked to produce its display string.
                for (line in BenchmarkStrings.lines(comparison.flags)) WarningLine(line())
            } else if (refusal == null && !armed) {
                Text(BenchmarkStrings.once(), color = muted, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
private fun ComparisonTable(pair: BenchmarkPair, comparison: BenchmarkComparison) {
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    // Pairs built from an applied set are labelled before/after, and any other pair is labelled
    // earlier/latest.
    val labelBefore = if (pair.byAppliedSet) BenchmarkStrings.before() else BenchmarkStrings.earlier()
    val labelAfter = if (pair.byAppliedSet) BenchmarkStrings.after() else BenchmarkStrings.latest()
    Row(verticalAlignment = Alignment.Top) {
        // The leading and trailing spacers match the label (1.4) and delta (0.8) column weights of
        // MetricRow.
        Spacer(Modifier.weight(1.4f))
        Text(labelBefore, modifier = Modifier.weight(1f), color = muted, style = MaterialTheme.typography.labelMedium)
        Text(labelAfter, modifier = Modifier.weight(1f), color = muted, style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.weight(0.8f))
    }
    MetricRow(BenchmarkStrings.avg(), pair.before.stats.avgFps, pair.after.stats.avgFps, comparison.avgDeltaPercent, comparison.comparable)
    MetricRow(BenchmarkStrings.low1(), pair.before.stats.low1Fps, pair.after.stats.low1Fps, comparison.low1DeltaPercent, comparison.comparable)
    MetricRow(BenchmarkStrings.low01(), pair.before.stats.low01Fps, pair.after.stats.low01Fps, comparison.low01DeltaPercent, comparison.comparable)
}

@Composable
private fun MetricRow(label: String, before: Double, after: Double, deltaPercent: Double?, fair: Boolean) {
    // Deltas are coloured only when the comparison is fair and a delta exists. A delta of 0.0 or
    // higher uses the accent colour and a negative one uses the warning colour, so -0.1 shows as a
    // warning.
    val deltaColor = if (fair && deltaPercent != null) {
        if (deltaPercent >= 0) MaterialTheme.extended.accent else MaterialTheme.extended.warning
    } else MaterialTheme.colorScheme.onSurfaceVariant
    // A missing delta leaves an empty cell so the row keeps its four columns.
    val deltaText = deltaPercent?.let { percent(it) } ?: ""
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1.4f), style = MaterialTheme.typography.bodySmall)
        Text(fps(before), modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
        Text(fps(after), modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
        Text(deltaText, modifier = Modifier.weight(0.8f), color = deltaColor, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun WarningLine(text: String) {
    Row(verticalAlignment = Alignment.Top) {
        Icon(Icons.Outlined.WarningAmber, contentDescription = null, modifier = Modifier.size(16.dp).padding(top = 1.dp), tint = MaterialTheme.extended.warning)
        Spacer(Modifier.width(8.dp))
        Text(text, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Locale.ROOT keeps '.' as the decimal separator whatever the device locale, so 59.96 renders as
 * "60.0".
 */
private fun fps(value: Double): String = "%.1f".format(Locale.ROOT, value)

/**
 * The + flag always prints a sign and %% prints a literal percent, so 4.0 renders as "+4.0%" and
 * -2.04 as "-2.0%".
 */
private fun percent(value: Double): String = "%+.1f%%".format(Locale.ROOT, value)
