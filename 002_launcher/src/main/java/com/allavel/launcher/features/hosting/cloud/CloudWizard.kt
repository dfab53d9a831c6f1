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
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.Bedtime
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Memory
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.Place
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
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
import com.allavel.launcher.i18n.Tr
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.AccentButton
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.components.LinearProgressIndicator
import com.allavel.launcher.ui.components.ScreenHeader
import com.allavel.launcher.ui.components.accentButtonColors
import com.allavel.launcher.ui.shell.FeatureContext
import com.allavel.launcher.ui.theme.extended
import kotlinx.coroutines.launch

@Composable
fun CloudWizard(context: FeatureContext) {
    val services = context.services
    val cloud = services.hosting.cloud
    val auth by services.allavel.state.collectAsState()
    val defaultName = HostingStrings.defaultServerName()

    // Steps run 1 to 4, and the else branch handles step 4 (review).
    var step by remember { mutableIntStateOf(1) }
    var name by remember { mutableStateOf(defaultName) }
    var egg by remember { mutableStateOf<Egg?>(null) }
    // null = "auto", the recommended default.
    var region by remember { mutableStateOf<String?>(null) }
    var egglsReload by remember { mutableIntStateOf(0) }
    val eggBackoff = rememberRetryBackoff()
    // The egg list reloads whenever egglsReload is bumped or the auth state changes. Eggs are
    // sorted by SoftwareInfo rank, then by name, so the order is stable and the first entry is the
    // recommended one.
    val eggsState = produceState<Result<List<Egg>>?>(initialValue = null, egglsReload, auth) {
        value = if (auth is AllavelAuthState.SignedIn) {
            runCatching { cloud.minecraftEggs().sortedWith(compareBy<Egg> { SoftwareInfo.rank(it.name) }.thenBy { it.name }) }
        } else null
    }
    // There are no keys, so regions load once per wizard and are never retried.
    val regionsState = produceState<List<CloudRegion>?>(initialValue = null) {
        // Regions are a nicety: never fail the wizard over them — worst case only "auto".
        value = runCatching { cloud.regions() }.getOrElse { emptyList() }
    }
    var creating by remember { mutableStateOf<CreateResult>(CreateResult.Idle) }
    val scope = rememberCoroutineScope()

    // The label order must match the step numbers passed to WizardHeader.
    val stepLabels = listOf(
        HostingStrings.stepName(),
        HostingStrings.stepSoftware(),
        HostingStrings.stepRegion(),
        HostingStrings.stepReview(),
    )

    HostingPage(context, 820.dp) {
        ScreenHeader(
            title = HostingStrings.cloudWizardTitle(),
            subtitle = HostingStrings.cloudWizardSubtitle(),
            navigator = context.navigator,
        )

        if (auth !is AllavelAuthState.SignedIn) {
            Text(HostingStrings.signInCloudBody(), style = MaterialTheme.typography.bodyLarge)
            Button(onClick = { context.shell.signInAllavel() }, colors = accentButtonColors()) { }
            // Only the wizard body is skipped here. Step, name and choices live in remember above
            // this point, so they survive until the user signs in.
            return@HostingPage
        }

        when (step) {
            1 -> {
                WizardHeader(1, 4, stepLabels, HostingStrings.nameQuestion(), HostingStrings.nameHint())
                val focus = remember { FocusRequester() }
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it.take(48) },
                    modifier = Modifier.fillMaxWidth().focusRequester(focus),
                    textStyle = MaterialTheme.typography.titleLarge,
                    label = { Text(HostingStrings.reviewName()) },
                    leadingIcon = { Icon(Icons.Outlined.Badge, null) },
                    singleLine = true,
                )
                // Keyed on Unit, this runs each time step 1 enters composition, so returning to
                // step 1 focuses the field again.
                LaunchedEffect(Unit) { focus.requestFocus() }
                WizardNav(
                    onBack = null,
                    nextText = HostingStrings.next(),
                    nextEnabled = name.isNotBlank(),
                    onNext = { step = 2 },
                )
            }

            2 -> {
                WizardHeader(2, 4, stepLabels, HostingStrings.softwareQuestion(), HostingStrings.softwareHint())
                eggsState.value?.fold(
                    onSuccess = { eggs ->
                        if (eggs.isEmpty()) {
                            // An empty list shows a retry banner. The cards and toggle below then
                            // render nothing, and Next stays disabled until an egg exists.
                            ErrorBanner(HostingStrings.noMinecraftEggs(), onRetry = { egglsReload++ })
                        }
                        // Pre-select the recommended option.
                        LaunchedEffect(eggs) { if (egg == null) egg = eggs.firstOrNull() }
                        var showAll by remember { mutableStateOf(false) }
                        val all = eggs
                        // Default: at most six well-known server types. "More options" shows the rest.
                        val primary = all.filter { SoftwareInfo.rank(it.name) < 100 }.ifEmpty { all }.take(6)
                        val shown = if (showAll) all else primary
                        shown.forEach { option ->
                            ChoiceCard(
                                selected = egg?.id == option.id,
                                onClick = { egg = option },
                                title = option.name,
                                subtitle = (SoftwareInfo.description(option.name)
                                    ?: HostingStrings.swOther)(),
                                modifier = Modifier.fillMaxWidth(),
                                leading = {
                                    Icon(SoftwareInfo.icon(option.name), null, Modifier.size(30.dp))
                                },
                                badge = if (option == all.firstOrNull()) HostingStrings.recommended() else null,
                            )
                        }
                        if (all.size > shown.size || showAll) {
                            TextButton(onClick = { showAll = !showAll }) {
                                Icon(if (showAll) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore, null)
                                Spacer(Modifier.width(6.dp))
                                Text(
                                    if (showAll) HostingStrings.fewerOptions() else HostingStrings.moreOptions(),
                                )
                            }
                        }
                    },
                    onFailure = { e ->
                        // Cloud access isn't enabled: show that instead of a retryable error.
                        if (e is CloudAccessNotEnabledException) {
                            AccessNotEnabledInline()
                        } else {
                            CloudErrorBanner(
                                error = e,
                                backoff = eggBackoff,
                                onRetry = { egglsReload++ },
                                fallback = { HostingStrings.loadSoftwareFailed(it) },
                            )
                        }
                    },
                ) ?: LinearProgressIndicator(Modifier.fillMaxWidth(), color = MaterialTheme.extended.accent)
                WizardNav(
                    onBack = { step = 1 },
                    nextText = HostingStrings.next(),
                    nextEnabled = egg != null,
                    onNext = { step = 3 },
                )
            }

            3 -> {
                WizardHeader(3, 4, stepLabels, HostingStrings.regionQuestion(), HostingStrings.regionHint())
                ChoiceCard(
                    selected = region == null,
                    onClick = { region = null },
                    title = HostingStrings.regionAuto(),
                    subtitle = HostingStrings.regionAutoHint(),
                    modifier = Modifier.fillMaxWidth(),
                    leading = { Icon(Icons.Outlined.Place, null, Modifier.size(30.dp)) },
                    badge = HostingStrings.recommended(),
                )
                // The list is null while loading, which shows the spinner. A failed load becomes
                // an empty list, so only the "auto" card remains.
                regionsState.value?.forEach { r ->
                    ChoiceCard(
                        selected = region == r.code,
                        onClick = { region = r.code },
                        title = regionName(r.code),
                        subtitle = if (r.operational) HostingStrings.regionReady() else HostingStrings.regionBusy(),
                        modifier = Modifier.fillMaxWidth(),
                        leading = { Icon(Icons.Outlined.Place, null, Modifier.size(30.dp)) },
                    )
                } ?: LinearProgressIndicator(Modifier.fillMaxWidth(), color = MaterialTheme.extended.accent)
                // nextEnabled is not passed here because a null region means "auto", which is
                // always a valid choice.
                WizardNav(
                    onBack = { step = 2 },
                    nextText = HostingStrings.next(),
                    onNext = { step = 4 },
                )
            }

            else -> {
                WizardHeader(4, 4, stepLabels, HostingStrings.reviewQuestion(), null)
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = MaterialTheme.shapes.large,
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
                ) {
                    Column(
                        Modifier.padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        ReviewRow(Icons.Outlined.Badge, HostingStrings.reviewName(), name.trim())
                        ReviewRow(SoftwareInfo.icon(egg?.name ?: ""), HostingStrings.reviewSoftware(), egg?.name ?: "")
                        ReviewRow(Icons.Outlined.Place, HostingStrings.reviewRegion(),
                            region?.let { regionName(it) } ?: HostingStrings.regionAuto())
                        ReviewRow(Icons.Outlined.Memory, HostingStrings.reviewResources(),
                            "${HostingStrings.freeRam()} · ${HostingStrings.freeCpu()} · ${HostingStrings.freeDisk()}")
                        ReviewRow(Icons.Outlined.Payments, HostingStrings.reviewPrice(),
                            HostingStrings.priceFree() + " " + HostingStrings.perMonth())
                        SpecLine(Icons.Outlined.Bedtime, HostingStrings.sleepInfo())
                    }
                }

                when (val r = creating) {
                    CreateResult.Working -> LabeledProgressRow(HostingStrings.creating())
                    // Reaching the free limit offers the plans page instead of an error.
                    CreateResult.LimitReached -> LimitCard {
                        context.navigator.push(CloudOrderDestination)
                    }
                    CreateResult.AccessNotEnabled -> AccessNotEnabledInline()
                    is CreateResult.Error -> CloudErrorBanner(r.error)
                    CreateResult.Idle -> Unit
                }

                WizardNav(
                    onBack = { step = 3 },
                    nextText = HostingStrings.createFreeServer(),
                    nextIcon = Icons.Outlined.RocketLaunch,
                    nextEnabled = creating != CreateResult.Working && egg != null,
                    true,
                    onNext = {
                        val chosen = egg ?: return@WizardNav
                        creating = CreateResult.Working
                        scope.launch {
                            // The scope belongs to this composable, so leaving the wizard cancels
                            // an in-flight create and its result is dropped.
                            creating = createCloudServer(cloud, chosen, services, context, name, region, creating)
                        }
                    },
                )
            }
        }
    }
}

/**
 * Several spellings of a region (two-letter, three-letter and word forms) map to one label.
 * Lookups are upper-cased first.
 */
private val cloudRegionLabel: Map<String, Tr> = mapOf(
    "ES" to HostingStrings.regionSpain,
    "ESP" to HostingStrings.regionSpain,
    "SPAIN" to HostingStrings.regionSpain,
    "UK" to HostingStrings.regionUk,
    "GBR" to HostingStrings.regionUk,
    "US" to HostingStrings.regionUsa,
    "USA" to HostingStrings.regionUsa,
    "FRA" to HostingStrings.regionFrance,
    "EU" to HostingStrings.regionEurope,
    "JPN" to HostingStrings.regionJapan,
    "SGP" to HostingStrings.regionSingapore,
    "AUS" to HostingStrings.regionAustralia,
    "CAN" to HostingStrings.regionCanada,
)

@Composable
private fun regionName(code: String): String =
    cloudRegionLabel[code.uppercase()]?.invoke() ?: code

@Composable
private fun ReviewRow(icon: androidx.compose.ui.graphics.vector.ImageVector, label: String, value: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, modifier = Modifier.size(22.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.width(12.dp))
        // The fixed 110dp label width keeps values aligned across rows, and the value takes the
        // rest of the row.
        Text(label, modifier = Modifier.width(110.dp), color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium)
        Text(value, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
    }
}

// --- small private helpers ------------------------------------------------------------------

@Composable
private fun LabeledProgressRow(text: String) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(text, style = MaterialTheme.typography.titleMedium)
        LinearProgressIndicator(Modifier.fillMaxWidth(), color = MaterialTheme.extended.accent)
    }
}

// Inline card shown when Cloud access isn't enabled.
@Composable
private fun AccessNotEnabledInline() {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh),
    ) {
        // The setup link is hidden here, so the card offers no route out of the wizard.
        com.allavel.launcher.features.cloud.dash.CloudAccessRequiredCard(showSetupLink = false)
    }
}

@Composable
private fun LimitCard(onPlans: () -> Unit) {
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
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                AccentButton(
                    text = HostingStrings.seePlans(),
                    onClick = onPlans,
                    icon = Icons.Outlined.Upgrade,
                )
            }
        }
    }
}
