package com.allavel.launcher.features.ratings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.auth.allavel.AllavelAuthState
import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.components.CircularProgressIndicator
import com.allavel.launcher.ui.components.RadioRow
import com.allavel.launcher.ui.components.Tooltip
import com.allavel.launcher.ui.shell.FeatureContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * The community ratings of a project page: average, "works on" versions, players' tips with a
 * report button, and the rate / edit button (sign-in first). Nothing while the beta is off or the
 * id can't back a rating.
 */
@Composable
fun RatingsSection(context: FeatureContext, provider: ContentProvider, projectId: String, title: String) {
    if (!rememberBeta(BetaFeature.COMMUNITY_RATINGS)) return
    val target = remember(provider, projectId) { RatingTarget.orNull(provider, projectId) } ?: return
    val services = context.services
    val client = services.ratings
    val language = LocalLanguage.current
    val scope = rememberCoroutineScope()
    val auth by services.allavel.state.collectAsState()
    val signedIn = auth is AllavelAuthState.SignedIn
    // Bumped after a save, delete or report so summary, tips and the own rating are read again.
    var reload by remember { mutableIntStateOf(0) }
    val summary by produceState<Result<RatingSummary>?>(null, target, reload) { value = runCatching { client.summary(target) } }
    var tips by remember(target, reload) { mutableStateOf<RatingTipsPage?>(null) }
    val firstTips by produceState<RatingTipsPage?>(null, target, reload) { value = runCatching { client.tips(target) }.getOrNull() }
    val page = tips ?: firstTips
    val mine by produceState<MyRating?>(null, target, signedIn, reload) {
        value = if (signedIn) runCatching { services.allavel.authorized(MineRatingLambda(client, target)) }.getOrNull() else null
    }
    var rating by remember { mutableStateOf(false) }
    var reporting by remember { mutableStateOf<RatingTip?>(null) }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(RatingsStrings.title(), style = MaterialTheme.typography.titleSmall)
        summary?.fold(
            onSuccess = { s ->
                val avg = s.average
                Text(
                    if (s.count == 0 || avg == null) RatingsStrings.noRatings()
                    else "★ " + "%.1f".format(avg) + " · " + if (s.count == 1) RatingsStrings.countOne() else RatingsStrings.count(s.count),
                    style = MaterialTheme.typography.bodyMedium,
                )
                val works = RatingsRules.worksOn(s)
                if (works.isNotEmpty()) {
                    Text(RatingsStrings.worksOn(), style = MaterialTheme.typography.labelLarge)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        works.forEach { Text(RatingsStrings.worksOnChip(it.mcVersion, it.loader, "%.1f★".format(it.average)), style = MaterialTheme.typography.bodySmall) }
                    }
                }
            },
            onFailure = { Text(RatingsStrings.loadError(it.toUiText().resolve(language)), color = MaterialTheme.colorScheme.error) },
        ) ?: CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
        if (mine?.hidden == true) Text(RatingsStrings.hiddenTip(), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
        if (signedIn) {
            OutlinedButton(onClick = { rating = true }) { Text(if (mine != null) RatingsStrings.editRating() else RatingsStrings.rate()) }
        } else {
            OutlinedButton(onClick = { context.shell.signInAllavel() }, content = ComposableSingletonsRatingsUi.`lambda-1`)
        }
        if (page != null && page.tips.isNotEmpty()) {
            Text(RatingsStrings.tips(), style = MaterialTheme.typography.labelLarge)
            page.tips.forEach { tip ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            listOfNotNull("★".repeat(tip.stars), tip.author, tip.mcVersion, tip.loader).joinToString(" · "),
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Text(tip.tip, style = MaterialTheme.typography.bodyMedium)
                        if (tip.reportedInstalled) Tooltip(RatingsStrings.reportedInstalledHint(), ComposableSingletonsRatingsUi.`lambda-3`)
                    }
                    if (signedIn) IconButton(onClick = { reporting = tip }, content = ComposableSingletonsRatingsUi.`lambda-4`)
                }
            }
            if (page.tips.size < page.total) {
                TextButton(
                    onClick = {
                        scope.launch {
                            runCatching { client.tips(target, offset = page.tips.size) }
                                .onSuccess { next -> tips = next.copy(tips = page.tips + next.tips) }
                        }
                    },
                    content = ComposableSingletonsRatingsUi.`lambda-2`,
                )
            }
        }
    }
    if (rating) RateDialog(services, target, title, mine, onChanged = { reload++ }, onDismiss = { rating = false })
    reporting?.let { tip -> ReportDialog(services, tip, onDismiss = { reporting = null; reload++ }) }
}

/** Stars, the installed copy it was used on, and the tip; save, or delete an existing rating. */
@Composable
private fun RateDialog(
    services: AppServices,
    target: RatingTarget,
    title: String,
    mine: MyRating?,
    onChanged: (RatingSummary?) -> Unit,
    onDismiss: () -> Unit,
) {
    val client = services.ratings
    val language = LocalLanguage.current
    val scope = rememberCoroutineScope()
    val copies by produceState<List<InstalledCopy>>(emptyList(), target) { value = CopiesLambda(services, target)(this) }
    val stars = remember { mutableIntStateOf(mine?.stars ?: 0) }
    val tip = remember { mutableStateOf(mine?.tip.orEmpty()) }
    var selected by remember { mutableStateOf<InstalledCopy?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    fun run(action: suspend () -> Unit) {
        busy = true
        error = null
        scope.launch {
            try {
                action()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = (RatingsRules.errorText(e) ?: e.toUiText()).resolve(language)
            } finally {
                busy = false
            }
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(RatingsStrings.dialogTitle(title)) },
        text = {
            Column(Modifier.widthIn(min = 360.dp, max = 520.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row {
                    (1..5).forEach { n ->
                        IconButton(onClick = { stars.intValue = n }) {
                            Icon(if (n <= stars.intValue) Icons.Filled.Star else Icons.Outlined.StarOutline, RatingsStrings.stars(n))
                        }
                    }
                }
                Text(RatingsStrings.usedOn(), style = MaterialTheme.typography.labelLarge)
                if (copies.isEmpty()) {
                    Text(RatingsStrings.notInstalled(), style = MaterialTheme.typography.bodySmall)
                } else {
                    RadioRow(selected = selected == null, label = RatingsStrings.notSpecified(), onClick = { selected = null })
                    copies.forEach { c ->
                        RadioRow(selected = selected == c, label = "${c.instanceName} · ${c.mcVersion} ${c.loader.displayName}", onClick = { selected = c })
                    }
                    Text(RatingsStrings.usedOnHint(), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                OutlinedTextField(
                    value = tip.value,
                    onValueChange = { tip.value = it },
                    label = ComposableSingletonsRatingsUi.`lambda-8`,
                    supportingText = { Text(RatingsStrings.tipCounter(RatingsRules.tipLength(tip.value), RatingsRules.TIP_MAX)) },
                    modifier = Modifier.fillMaxWidth(),
                )
                Text(RatingsStrings.publicNote(), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {
            Row {
                if (mine != null) {
                    TextButton(onClick = { run(DeleteRatingAction(services, onChanged, onDismiss, client, target)) }, enabled = !busy, content = ComposableSingletonsRatingsUi.`lambda-6`)
                }
                Button(
                    onClick = { run(SaveRatingAction(services, onChanged, onDismiss, client, target, selected, stars, tip)) },
                    enabled = !busy && stars.intValue in 1..5,
                    content = ComposableSingletonsRatingsUi.`lambda-5`,
                )
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsRatingsUi.`lambda-7`) },
    )
}

/** Why a tip is reported: one of [RatingsRules.REPORT_REASONS]. */
@Composable
private fun ReportDialog(services: AppServices, tip: RatingTip, onDismiss: () -> Unit) {
    val language = LocalLanguage.current
    val scope = rememberCoroutineScope()
    val reason = remember { mutableStateOf(RatingsRules.REPORT_REASONS.first()) }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = ComposableSingletonsRatingsUi.`lambda-11`,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(RatingsStrings.reportBody(), style = MaterialTheme.typography.bodyMedium)
                RatingsRules.REPORT_REASONS.forEach { r ->
                    val label = when (r) {
                        "spam" -> RatingsStrings.reasonSpam()
                        "offensive" -> RatingsStrings.reasonOffensive()
                        "misleading" -> RatingsStrings.reasonMisleading()
                        else -> RatingsStrings.reasonOther()
                    }
                    RadioRow(selected = reason.value == r, label = label, onClick = { reason.value = r })
                }
                if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    busy.value = true
                    error.value = ""
                    scope.launch { submitReport(services, onDismiss, language, services.ratings, tip, reason, error, busy) }
                },
                enabled = !busy.value,
                content = ComposableSingletonsRatingsUi.`lambda-9`,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsRatingsUi.`lambda-10`) },
    )
}
