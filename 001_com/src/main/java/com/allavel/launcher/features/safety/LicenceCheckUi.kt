/*
 * Runs a licence check on an instance's export on demand and shows what it finds. The button
 * starts a coroutine in the composition's scope, which wraps the check's list of issues, or the
 * exception it throws, in a Result held in Compose state. The lower part of the column renders
 * that state as an all-clear note, a list of per-issue notes, or a failure note. A suspend helper
 * does the same check-and-store work against MutableState holders owned by its caller, clearing
 * the busy flag before it writes the outcome.
 */
package com.allavel.launcher.features.safety

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Gavel
import androidx.compose.material.icons.outlined.ReportProblem
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.modpacks.export.ExportFormat
import com.allavel.launcher.features.modpacks.export.ExportOptions
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.CircularProgressIndicator
import com.allavel.launcher.ui.components.IconNote
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState

/**
 * "Check licences" button that runs the licence check for an instance's export
 * and lists the issues it finds.
 */
@Composable
fun LicenceCheckSection(
    services: AppServices,
    instance: Instance,
    format: ExportFormat,
    options: ExportOptions,
    paths: List<String>? = null,
) {
    // This scope is tied to the composition, so leaving the composition cancels a running check,
    // which reaches the try below as a CancellationException.
    val scope = rememberCoroutineScope()
    // Keying on format, options and paths resets both the result and the busy flag when any changes,
    // so a result from earlier export settings is never shown against new ones.
    var result by remember(format, options, paths) { mutableStateOf<Result<List<LicenceIssue>>?>(null) }
    var running by remember(format, options, paths) { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                LicenceStrings.title(),
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.weight(1f),
            )
            // The button is disabled while a check runs, so a second click cannot start an
            // overlapping check whose result would race the first.
            OutlinedButton(
                enabled = !running,
                onClick = {
                    running = true
                    scope.launch {
                        // The finally block clears running before this assignment happens. The
                        // previous result stays visible while a new check runs and is replaced
                        // only when that check ends.
                        result =
                            try {
                                Result.success(
                                    LicenceCheck.check(
                                        services,
                                        services.instances.gameDir(instance.id),
                                        format,
                                        options,
                                        paths,
                                    ),
                                )
                            } catch (e: CancellationException) {
                                // Rethrowing ends the launched coroutine as cancelled instead of
                                // storing the cancellation as a failure; the finally block still
                                // resets running.
                                throw e
                            } catch (e: Exception) {
                                Result.failure(e)
                            } finally {
                                running = false
                            }
                    }
                },
            ) {
                // While the check runs, a small spinner and a gap appear before the label inside
                // the button's row content.
                if (running) {
                    CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                }
                Text(if (running) LicenceStrings.checking() else LicenceStrings.check())
            }
        }

        // A null result means no check has finished since the export settings last changed, so
        // nothing is drawn under the header row.
        result?.fold(
            onSuccess = { issues ->
                if (issues.isEmpty()) {
                    IconNote(icon = Icons.Outlined.TaskAlt, text = LicenceStrings.allClear())
                } else {
                    Text(
                        LicenceStrings.intro(),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    issues.forEach { issue ->
                        val why =
                            when (issue.problem) {
                                LicenceProblem.DISTRIBUTION_DISABLED -> LicenceStrings.forbidden()
                                LicenceProblem.ALL_RIGHTS_RESERVED -> LicenceStrings.allRightsReserved()
                                // A custom-licence issue with no licence name passes "?" so the
                                // message still has a value to show.
                                LicenceProblem.CUSTOM_LICENCE -> LicenceStrings.customLicence(issue.licence ?: "?")
                                LicenceProblem.UNKNOWN_ORIGIN -> LicenceStrings.unknownOrigin()
                            }
                        // Unknown origin and custom licences get a gavel, the other problems a warning icon.
                        val icon =
                            if (issue.problem == LicenceProblem.UNKNOWN_ORIGIN ||
                                issue.problem == LicenceProblem.CUSTOM_LICENCE
                            ) {
                                Icons.Outlined.Gavel
                            } else {
                                Icons.Outlined.ReportProblem
                            }
                        // Each note reads title, then path in brackets, then the reason. For
                        // example, an issue titled Foo at mods/foo.jar with ALL_RIGHTS_RESERVED
                        // shows "Foo (mods/foo.jar): " followed by the all-rights-reserved text.
                        IconNote(icon = icon, text = "${issue.title} (${issue.path}): $why")
                    }
                }
            },
            onFailure = {
                IconNote(
                    icon = Icons.Outlined.ReportProblem,
                    text = LicenceStrings.failed(it.toUiText().text()),
                )
            },
        )
    }
}

/**
 * Runs [LicenceCheck] for one instance and folds its failure into a [Result].
 * Cancellation is re-thrown so the coroutine that called this still stops;
 * [running] is cleared in every case before the result is stored.
 */
internal suspend fun runLicenceCheck(
    services: AppServices,
    instance: Instance,
    format: ExportFormat,
    options: ExportOptions,
    running: MutableState<Boolean>,
    result: MutableState<Result<List<LicenceIssue>>?>,
) {
    // The game directory lookup sits inside the try, so an error while resolving it also becomes
    // Result.failure rather than escaping.
    val outcome = try {
        val gameDir = services.instances.gameDir(instance.id)
        Result.success(LicenceCheck.check(services, gameDir, format, options))
    } catch (e: CancellationException) {
        // On cancellation the outcome is never assigned, so result keeps whatever value it held
        // before.
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    } finally {
        // Because finally runs before the outcome is stored, observers see running go false while
        // result still holds its old value. They then see the new outcome.
        running.value = false
    }
    result.value = outcome
}
