/*
 * Drives a four-step Compose wizard that creates a cloud server: name, software (an egg), optional
 * region, then review and create. The step number, the chosen values and the creation result are
 * held in remembered state, so they survive recomposition and stay in place when the user moves
 * back and forth. Eggs load through produceState, keyed on a retry counter and the auth state,
 * while regions load once. Signed-out users get a sign-in prompt and no steps. The last step
 * starts createWizardServer in the composable's scope and shows its CreateResult as progress, a
 * limit card, an access notice or an error banner.
 */
package com.allavel.launcher.features.hosting.cloud

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.Bedtime
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Memory
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.RocketLaunch
import androidx.compose.material.icons.outlined.Upgrade
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import com.allavel.launcher.auth.allavel.AllavelAuthState
import com.allavel.launcher.features.cloud.api.Egg
import com.allavel.launcher.features.cloud.billing.CloudOrderDestination
import com.allavel.launcher.features.hosting.ChoiceCard
import com.allavel.launcher.features.hosting.HostingPage
import com.allavel.launcher.features.hosting.HostingStrings
import com.allavel.launcher.features.hosting.SoftwareInfo
import com.allavel.launcher.features.hosting.SpecLine
import com.allavel.launcher.features.hosting.WizardHeader
import com.allavel.launcher.features.hosting.WizardNav
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.AccentButton
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.components.LinearProgressIndicator
import com.allavel.launcher.ui.components.ScreenHeader
import com.allavel.launcher.ui.components.accentButtonColors
import com.allavel.launcher.ui.shell.FeatureContext
import com.allavel.launcher.ui.theme.extended

import kotlinx.coroutines.launch

/** Maps region codes to player-facing names. Unknown codes are shown as-is. */
@Composable
private fun regionName(code: String): String = when (code.uppercase()) {
    "ESP", "ES", "SPAIN" -> HostingStrings.regionSpain()
    "GBR", "UK" -> HostingStrings.regionUk()
    "USA", "US" -> HostingStrings.regionUsa()
    "FRA" -> HostingStrings.regionFrance()
    "JPN" -> HostingStrings.regionJapan()
    "AUS" -> HostingStrings.regionAustralia()
    "SGP" -> HostingStrings.regionSingapore()
    "CAN" -> HostingStrings.regionCanada()
    "EU" -> HostingStrings.regionEurope()
    else -> code
}

/**
 * The cloud creation wizard: name → software → region (optional) → review,
 * one decision per step. Software is a curated Minecraft subset of the egg
 * feed.
 */
@Composable
fun CloudWizard(context: FeatureContext) {
    val services = context.services
    val cloud = services.hosting.cloud
    // Auth is collected as state, so signing in or out recomposes the page and also restarts the
    // egg loader, which takes auth as a key.
    val auth by services.allavel.state.collectAsState()

    // The step runs from 1 to 3 for the first three steps, and the when below treats any other
    // value as the review step.
    var step by remember { mutableIntStateOf(1) }
    val defaultName = HostingStrings.defaultServerName()
    // remember keeps only the first defaultName, so later recompositions never overwrite a name
    // the user has edited.
    var name by remember { mutableStateOf(defaultName) }
    // This stays null until the user taps a card, or until the step-2 effect picks the first
    // loaded egg.
    var egg by remember { mutableStateOf<Egg?>(null) }
    // null = let the system pick the region
    var region by remember { mutableStateOf<String?>(null) }
    // This is set to Working when create is tapped and then replaced by what createWizardServer
    // returns. Going back does not reset it, so an earlier Error or LimitReached is still shown
    // when the user returns to step 4.
    var result by remember { mutableStateOf<CreateResult>(CreateResult.Idle) }
    // Retry handlers increment this counter, and because it is a produceState key, each increment
    // relaunches the egg loader.
    var eggsKey by remember { mutableIntStateOf(0) }
    val eggsBackoff = rememberRetryBackoff()
    val scope = rememberCoroutineScope()

    // The value is null while loading or when signed out, and a Result otherwise, so step 2 can
    // tell failure apart from success. The state is not cleared when the loader restarts, so after
    // a retry the old failure stays on screen until the new call finishes. Eggs are sorted by
    // SoftwareInfo.rank ascending and then by name, so two eggs of equal rank appear
    // alphabetically. The first egg becomes both the default and the recommended one.
    val eggs by produceState<Result<List<Egg>>?>(null, eggsKey, auth) {
        value = if (auth is AllavelAuthState.SignedIn)
            runCatching {
                cloud.minecraftEggs()
                    .sortedWith(compareBy<Egg> { SoftwareInfo.rank(it.name) }.thenBy { it.name })
            }
        else null
    }
    // This has no keys, so it loads once per composition. Any failure becomes an empty list, which
    // leaves only the auto option in step 3; null means the list is still loading.
    val regions by produceState<List<CloudRegion>?>(null) {
        value = runCatching { cloud.regions() }.getOrDefault(emptyList())
    }

    HostingPage(context, 820.dp) {
        ScreenHeader(
            HostingStrings.cloudWizardTitle(),
            subtitle = HostingStrings.cloudWizardSubtitle(),
            navigator = context.navigator,
        )
        // The return ends the page content early, so no step renders, but the step and field state
        // stay remembered for after sign-in.
        if (auth !is AllavelAuthState.SignedIn) {
            Text(HostingStrings.signInCloudBody(), style = MaterialTheme.typography.bodyLarge)
            Button(
                onClick = { context.shell.signInAllavel() },
                colors = accentButtonColors(),
                content = ComposableSingletonsCloudWizard.`lambda-1`,
            )
            return@HostingPage
        }

        // The labels are passed to every WizardHeader together with the current step index and the
        // total of 4.
        val steps = listOf(
            HostingStrings.stepName(), HostingStrings.stepSoftware(),
            HostingStrings.stepRegion(), HostingStrings.stepReview(),
        )

        when (step) {
            // Step 1: name.
            1 -> {
                WizardHeader(1, 4, steps, HostingStrings.nameQuestion(), HostingStrings.nameHint())
                val focus = remember { FocusRequester() }
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it.take(48) },
                    modifier = Modifier.fillMaxWidth().focusRequester(focus),
                    textStyle = MaterialTheme.typography.titleLarge,
                    label = ComposableSingletonsCloudWizard.`lambda-2`,
                    leadingIcon = ComposableSingletonsCloudWizard.`lambda-3`,
                    singleLine = true,
                )
                // The focus request is wrapped in runCatching, so a failed request cannot crash
                // the screen, and it runs once per entry into step 1.
                LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
                // isNotBlank blocks names made only of whitespace.
                WizardNav(onBack = null, nextLabel = HostingStrings.next(), nextEnabled = name.isNotBlank(),
                    onNext = { step = 2 })
            }
            // Step 2: software.
            2 -> {
                WizardHeader(2, 4, steps, HostingStrings.softwareQuestion(), HostingStrings.softwareHint())
                // Copying the delegated state into a local val allows the null and Result checks
                // below to smart-cast.
                val all = eggs
                when {
                    all == null -> LinearProgressIndicator(Modifier.fillMaxWidth(), MaterialTheme.extended.accent)
                    all.exceptionOrNull() != null -> {
                        val e = all.exceptionOrNull()!!
                        // A missing cloud-access permission shows the inline card without a retry,
                        // while every other failure gets the banner with backoff and retry.
                        if (e is CloudAccessNotEnabledException) {
                            AccessNotEnabledInline()
                        } else {
                            CloudErrorBanner(e, eggsBackoff,
                                onRetry = { eggsKey++ }, wrap = { HostingStrings.loadSoftwareFailed(it) })
                        }
                    }
                    else -> {
                        val list = all.getOrThrow()
                        // An empty list shows the banner but rendering continues: no cards appear,
                        // and no toggle appears, because 0 > 0 is false while showAll is false.
                        if (list.isEmpty()) {
                            // Eggs loaded but no Minecraft egg for this account.
                            ErrorBanner(HostingStrings.noMinecraftEggs(), onRetry = { eggsKey++ })
                        }
                        // The effect is keyed on the list and fills the egg only when none is
                        // chosen, so a user's pick survives a reload of the egg list.
                        LaunchedEffect(list) { if (egg == null) egg = list.firstOrNull() }
                        var showAll by remember { mutableStateOf(false) }
                        // When the curated subset is empty, fall back to the full list.
                        val minecraft = list.filter { SoftwareInfo.rank(it.name) < 100 }
                        // For example, with 10 eggs of which 4 are curated, 4 cards show and the
                        // toggle appears because 10 > 4; with showAll on, all 10 show. With 0
                        // curated eggs, the first 6 of the full list show.
                        val visible = when {
                            showAll -> list
                            minecraft.isEmpty() -> list.take(6)
                            else -> minecraft.take(6)
                        }
                        visible.forEach { e ->
                            ChoiceCard(
                                selected = egg?.id == e.id,
                                onClick = { egg = e },
                                title = e.name,
                                body = (SoftwareInfo.description(e.name) ?: HostingStrings.swOther)(),
                                modifier = Modifier.fillMaxWidth(),
                                leading = { Icon(SoftwareInfo.icon(e.name), null, Modifier.size(30.dp)) },
                                badge = if (e == list.firstOrNull()) HostingStrings.recommended() else null,
                            )
                        }
                        // The toggle appears when something is hidden, or while expanded so that
                        // the list can be collapsed again.
                        if (list.size > visible.size || showAll) {
                            TextButton(onClick = { showAll = !showAll }) {
                                Icon(if (showAll) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore, null)
                                Spacer(Modifier.width(6.dp))
                                Text(if (showAll) HostingStrings.fewerOptions() else HostingStrings.moreOptions())
                            }
                        }
                    }
                }
                // Next stays disabled until an egg is chosen, whether by the user or by the
                // auto-select effect.
                WizardNav(onBack = { step = 1 }, nextLabel = HostingStrings.next(), nextEnabled = egg != null,
                    onNext = { step = 3 })
            }
            // Step 3: region (optional, "auto" by default).
            3 -> {
                WizardHeader(3, 4, steps, HostingStrings.regionQuestion(), HostingStrings.regionHint())
                // A null region means auto, and this card reflects and restores that choice.
                ChoiceCard(
                    selected = region == null,
                    onClick = { region = null },
                    title = HostingStrings.regionAuto(),
                    body = HostingStrings.regionAutoHint(),
                    modifier = Modifier.fillMaxWidth(),
                    badge = HostingStrings.recommended(),
                    leading = {
                        Icon(Icons.Outlined.AutoAwesome, null, Modifier.size(28.dp),
                            tint = MaterialTheme.colorScheme.primary)
                    },
                )
                val list = regions
                if (list == null) {
                    LinearProgressIndicator(Modifier.fillMaxWidth(), MaterialTheme.extended.accent)
                } else {
                    // r.operational changes only the body text, so busy regions remain selectable.
                    list.forEach { r ->
                        ChoiceCard(
                            selected = region == r.code,
                            onClick = { region = r.code },
                            title = regionName(r.code),
                            body = if (r.operational) HostingStrings.regionReady() else HostingStrings.regionBusy(),
                            modifier = Modifier.fillMaxWidth(),
                            leading = {
                                Icon(Icons.Outlined.Public, null, Modifier.size(28.dp),
                                    tint = MaterialTheme.colorScheme.onSurfaceVariant)
                            },
                        )
                    }
                }
                // The region is passed on as chosen, with null meaning auto, so this step needs no
                // selection check.
                WizardNav(onBack = { step = 2 }, nextLabel = HostingStrings.next(), onNext = { step = 4 })
            }
            // Step 4: review + create.
            else -> {
                WizardHeader(4, 4, steps, HostingStrings.reviewQuestion(), null)
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = MaterialTheme.shapes.large,
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceContainer,
                    ),
                ) {
                    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // The review shows the trimmed name, while the create call below receives
                        // the name as stored.
                        ReviewRow(Icons.Outlined.Badge, HostingStrings.reviewName(), name.trim())
                        val e = egg
                        // orEmpty covers a null egg for display, even though create stays disabled
                        // in that case.
                        ReviewRow(SoftwareInfo.icon(e?.name.orEmpty()),
                            HostingStrings.reviewSoftware(), e?.name.orEmpty())
                        ReviewRow(Icons.Outlined.Place, HostingStrings.reviewRegion(),
                            region?.let { regionName(it) } ?: HostingStrings.regionAuto())
                        ReviewRow(Icons.Outlined.Memory, HostingStrings.reviewResources(),
                            "${HostingStrings.freeRam()} · ${HostingStrings.freeCpu()} · ${HostingStrings.freeDisk()}")
                        ReviewRow(Icons.Outlined.Payments, HostingStrings.reviewPrice(),
                            HostingStrings.priceFree() + " " + HostingStrings.perMonth())
                        SpecLine(Icons.Outlined.Bedtime, HostingStrings.sleepInfo())
                    }
                }
                // Idle draws nothing, so before the first tap only the summary card and navigation
                // show.
                when (val r = result) {
                    CreateResult.Working -> LabeledProgressRow(HostingStrings.creating())
                    CreateResult.LimitReached -> LimitCard(
                        onPlans = { context.navigator.push(CloudOrderDestination) },
                    )
                    CreateResult.AccessNotEnabled -> AccessNotEnabledInline()
                    is CreateResult.Error -> CloudErrorBanner(r.error)
                    CreateResult.Idle -> Unit
                }
                // While the state is Working the create button is disabled, which prevents a
                // second submission until the first returns.
                WizardNav(
                    onBack = { step = 3 },
                    nextLabel = HostingStrings.createFreeServer(),
                    nextEnabled = result != CreateResult.Working && egg != null,
                    accentNext = true,
                    nextIcon = Icons.Outlined.RocketLaunch,
                    onNext = {
                        val e = egg ?: return@WizardNav
                        result = CreateResult.Working
                        scope.launch {
                            // The scope belongs to this composition, so leaving the wizard cancels
                            // the call and the result is never assigned.
                            result = createWizardServer(cloud, e, services, context, name, region)
                        }
                    },
                )
            }
        }
    }
}

@Composable
private fun ReviewRow(icon: ImageVector, label: String, value: String) {
    // The fixed 110.dp label width lines up the values across rows, and weight lets the value take
    // the remaining width.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(22.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.width(12.dp))
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium, modifier = Modifier.width(110.dp))
        Text(value, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
    }
}

@Composable
private fun LabeledProgressRow(text: String) {
    // The caller's status text sits above a full-width progress bar in the accent colour.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(text, style = MaterialTheme.typography.titleMedium)
        LinearProgressIndicator(Modifier.fillMaxWidth(), MaterialTheme.extended.accent)
    }
}

/** Shown when the account has hit the free server limit. */
@Composable
private fun LimitCard(onPlans: () -> Unit) {
    // The card's only action is the plans button, and the wizard wires it to push
    // CloudOrderDestination.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh),
    ) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Info, null, tint = MaterialTheme.extended.warning)
                Spacer(Modifier.width(10.dp))
                Text(HostingStrings.freeLimitTitle(), style = MaterialTheme.typography.titleMedium)
            }
            Text(HostingStrings.freeLimit(), style = MaterialTheme.typography.bodyMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                AccentButton(HostingStrings.seePlans(), onClick = onPlans, icon = Icons.Outlined.Upgrade)
            }
        }
    }
}

/** Shown on cloud surfaces when cloud access isn't enabled for the account. */
@Composable
private fun AccessNotEnabledInline() {
    // The wizard uses this card both for an egg-load failure and for an AccessNotEnabled create
    // result.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh),
        content = ComposableSingletonsCloudWizard.`lambda-6`,
    )
}
