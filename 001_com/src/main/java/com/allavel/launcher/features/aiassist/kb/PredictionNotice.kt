package com.allavel.launcher.features.aiassist.kb

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.unit.dp
import com.allavel.launcher.content.ContentFile
import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.content.InstallPlan
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.aiassist.EnzicaStrings
import com.allavel.launcher.features.aiassist.crashKb
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.IconNote
import java.util.concurrent.CancellationException

/** Map an install plan + the instance's current mods to Crash-KB
 *  `(adds, current)` key lists. Only Modrinth items of the plan are keyed
 *  (`mr:<projectId>`); items from other providers are left out. Installed
 *  files are keyed through [CrashFingerprint.keyOf]. */
fun predictionKeys(
    plan: InstallPlan,
    installed: List<ContentFile>,
): Pair<List<String>, List<String>> {
    val adds = plan.items
        .filter { it.candidate.provider == ContentProvider.MODRINTH }
        .map { "mr:${it.candidate.projectId}" }
    // Installed files with no KB key are dropped rather than kept as nulls.
    val current = installed.mapNotNull { CrashFingerprint.keyOf(it) }
    return adds to current
}

/** Pre-install prediction notice — shows the Crash-KB's predicted fixes for
 *  this mod set before installing, with the highest report count in the
 *  title and a short note below. Renders NOTHING when the beta feature is
 *  off or when no warnings are predicted.
 *
 *  [installed] is the instance's current mod rows; [adds]/[current] are
 *  derived (in KB-key addressing) via [predictionKeys]. */
@Composable
fun PredictionNotice(
    services: AppServices,
    instance: Instance,
    plan: InstallPlan,
    installed: List<ContentFile>,
) {
    if (!rememberBeta(BetaFeature.CRASH_KB)) return
    val (adds, current) = predictionKeys(plan, installed)
    // The producer restarts whenever the instance id or either key list changes by value. Until
    // the first result arrives, warnings stays empty and nothing renders.
    val warnings by produceState<List<KbFix>>(
        initialValue = emptyList(), instance.id, adds, current,
    ) {
        value = try {
            services.crashKb.predict(instance, adds, current)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a producer stopped by changed keys or by leaving
            // composition is not mistaken for a failed prediction and overwritten with an empty
            // list.
            throw e
        } catch (_: Exception) {
            emptyList() // a failed prediction shows no notice
        }
    }
    if (warnings.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        IconNote(
            Icons.Outlined.Warning,
            EnzicaStrings.predictTitle(warnings.maxOf { it.reports }),
        )
        Text(
            EnzicaStrings.predictNote(),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
