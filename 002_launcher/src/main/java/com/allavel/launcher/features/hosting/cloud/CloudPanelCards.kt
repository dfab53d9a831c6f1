package com.allavel.launcher.features.hosting.cloud

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bedtime
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.Hub
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.cloud.api.CloudApiException
import com.allavel.launcher.features.cloud.api.ServerSummary
import com.allavel.launcher.features.cloud.panel.FlexSleep
import com.allavel.launcher.features.cloud.panel.Integration
import com.allavel.launcher.features.cloud.panel.IntegrationState
import com.allavel.launcher.features.cloud.panel.Integrations
import com.allavel.launcher.features.cloud.panel.PanelApi
import com.allavel.launcher.features.cloud.panel.PanelStrings
import com.allavel.launcher.features.hosting.extras.ExtrasStrings
import com.allavel.launcher.features.hosting.local.HintText
import com.allavel.launcher.features.hosting.local.HostingCard
import com.allavel.launcher.features.hosting.local.LocalExtrasStrings
import com.allavel.launcher.features.hosting.local.SwitchRow
import com.allavel.launcher.features.servers.join.PackLinks
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.ui.components.Selector
import com.allavel.launcher.ui.components.accentButtonColors
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Cloud-panel cards: integrations (crossplay/voice), FlexSleep tuning, the listing
 * (directory opt-in + pack advertisement) and the MOTD card. The first three are beta-gated
 * and panel-capability-gated.
 */
@Composable
fun CloudPanelCards(context: FeatureContext, server: ServerSummary) {
    // Without a panel no cloud cards are shown at all.
    val panel = context.services.hosting.panel ?: return
    // Loads the profile once when none is cached. Errors are ignored so the cards still render.
    LaunchedEffect(panel) { if (panel.profile.value == null) runCatching { panel.me() } }
    IntegrationsCard(context, panel, server.identifier)
    FlexSleepCard(context, panel, server.uuid)
    ListingCard(context, panel, server.identifier)
    CloudMotdCard(context, server.identifier, server.name)
}

@Composable
private fun IntegrationsCard(context: FeatureContext, panel: PanelApi, id: String) {
    // Each integration needs both its beta flag and the panel capability.
    val crossplay = rememberBeta(BetaFeature.BEDROCK_CROSSPLAY) && panel.allows("crossplay")
    val voice = rememberBeta(BetaFeature.VOICE_CHAT) && panel.allows("voice_chat")
    // With neither integration allowed, the card is left out entirely.
    if (!crossplay && !voice) return
    val scope = rememberCoroutineScope()
    var state by remember { mutableStateOf<Integrations?>(null) }
    var busy by remember { mutableStateOf(false) }
    // A failed load falls back to empty integrations so the switches still show, both off, rather
    // than leaving the card blank.
    LaunchedEffect(id) { state = runCatching { panel.integrations(id) }.getOrNull() ?: Integrations(null, null) }
    HostingCard(
        LocalExtrasStrings.regionTitle(),
        Icons.Outlined.Hub,
    ) {
        // The card body stays empty until the first load finishes.
        val current = state ?: return@HostingCard
        if (crossplay) {
            SwitchRow(
                icon = Icons.Outlined.Devices,
                title = ExtrasStrings.crossplayTitle(),
                hint = ExtrasStrings.crossplayHint(),
                checked = current.crossplay?.enabled == true,
                enabled = !busy,
                onCheckedChange = { on ->
                    setIntegration(scope, { busy = it }, panel, id, context, { state }, { state = it }, Integration.CROSSPLAY, on)
                },
            )
            // Only an enabled crossplay gets a hint. Gate mode has its own text, otherwise the
            // join address or ":port" is shown, and with neither a restart is asked for.
            current.crossplay?.takeIf { it.enabled }?.let {
                val txt = if (it.mode == "gate") PanelStrings.gateMode()
                    else it.joinText()?.let { addr -> ExtrasStrings.crossplayAddress(addr) }
                        ?: PanelStrings.restartRequired()
                HintText(txt)
            }
        }
        if (voice) {
            SwitchRow(
                icon = Icons.Outlined.Forum,
                title = ExtrasStrings.voiceTitle(),
                hint = ExtrasStrings.voiceHint(),
                checked = current.voiceChat?.enabled == true,
                enabled = !busy,
                onCheckedChange = { on ->
                    setIntegration(scope, { busy = it }, panel, id, context, { state }, { state = it }, Integration.VOICE_CHAT, on)
                },
            )
        }
    }
}

/** The address to join, or just the port when no address is known. */
private fun IntegrationState.joinText(): String? =
    address ?: port?.let { ":$it" }

private fun setIntegration(
    scope: kotlinx.coroutines.CoroutineScope,
    setBusy: (Boolean) -> Unit,
    panel: PanelApi,
    id: String,
    context: FeatureContext,
    getState: () -> Integrations?,
    setState: (Integrations?) -> Unit,
    which: Integration,
    on: Boolean,
) {
    setBusy(true)
    scope.launch {
        runCatching { panel.setIntegration(id, which, on) }
            .onSuccess { r ->
                setState(
                    getState()?.let { c ->
                        if (which == Integration.CROSSPLAY) c.copy(crossplay = r)
                        else c.copy(voiceChat = r)
                    }
                )
                // After any successful toggle, the user is told it runs in gate mode or needs a
                // restart.
                context.services.notifier.info(
                    UiText.of(if (r.mode == "gate") PanelStrings.gateMode else PanelStrings.restartRequired),
                )
            }
            .onFailure {
                // A port that isn't public gets its own hint instead of the generic error.
                val msg = if ((it as? CloudApiException)?.code == "port_not_public")
                    UiText.of(PanelStrings.portNotPublic)
                else it.toUiText()
                context.services.notifier.error(msg)
            }
        // Runs after success and failure alike, since runCatching swallows the error. Both
        // switches stay disabled until then.
        setBusy(false)
    }
}

@Composable
private fun FlexSleepCard(context: FeatureContext, panel: PanelApi, uuid: String) {
    if (!rememberBeta(BetaFeature.SERVER_SLEEP) || !panel.allows("flex_sleep")) return
    val scope = rememberCoroutineScope()
    var flex by remember { mutableStateOf<FlexSleep?>(null) }
    // A failed fetch leaves this null, which hides the card.
    LaunchedEffect(uuid) { flex = runCatching { panel.flex(uuid) }.getOrNull() }
    val current = flex ?: return
    // The card is also hidden when the panel says sleep isn't supported.
    if (!current.supported) return
    val lang = LocalLanguage.current
    HostingCard(LocalExtrasStrings.sleepTitle(), Icons.Outlined.Bedtime) {
        HintText(LocalExtrasStrings.sleepHint())
        val options = listOf(5, 10, 15, 30, 60, 120)
        // Picks the option nearest the panel's timeout, so values off the list still show a
        // choice: 20 gives 15, and 45 ties between 30 and 60 and gives 30 because the first
        // minimum wins. A null timeout leaves nothing selected.
        val selected = current.sleepTimeoutMinutes?.let { target -> options.minByOrNull { kotlin.math.abs(it - target) } }
        Selector(
            label = LocalExtrasStrings.sleepTitle(),
            options = options,
            selected = selected,
            optionText = { m: Int ->
                if (m < 60) LocalExtrasStrings.sleepMinutes.resolve(lang, m) else LocalExtrasStrings.sleepHours.resolve(lang, m / 60)
            },
            onSelect = { scope.saveFlexSleep(panel, uuid, context, it, null) { saved -> flex = saved } },
            modifier = Modifier.widthIn(max = 320.dp),
        )
        SwitchRow(
            icon = Icons.Outlined.Bedtime,
            title = LocalExtrasStrings.wakeOnJoin(),
            hint = null,
            checked = current.autoWakeOnJoin == true,
            onCheckedChange = {
                scope.saveFlexSleep(panel, uuid, context, null, it) { saved -> flex = saved }
            },
        )
        // Wake and sleep actions.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedButton(onClick = {
                scope.launch {
                    // Failures are reported, but the shown settings are not refetched after a wake
                    // or sleep.
                    runCatching { panel.wake(uuid) }.onFailure { context.services.notifier.error(it.toUiText()) }
                }
            }) {
                Text(PanelStrings.flexSleepWakeAction())
            }
            Spacer(Modifier.width(8.dp))
            OutlinedButton(onClick = {
                scope.launch {
                    runCatching { panel.sleep(uuid) }.onFailure { context.services.notifier.error(it.toUiText()) }
                }
            }) {
                Text(PanelStrings.flexSleepSleepAction())
            }
        }
    }
}

/** Saves the given flex-sleep settings and keeps the panel's answer. */
private fun kotlinx.coroutines.CoroutineScope.saveFlexSleep(
    panel: PanelApi, uuid: String,
    context: FeatureContext, timeout: Int?, wake: Boolean?,
    setFlex: (FlexSleep) -> Unit,
): Job = launch {
    // The answer is forced to supported, because the card hides itself when `supported` is false
    // and a save should never make it vanish.
    runCatching { panel.setFlex(uuid, timeout, wake) }
        .onSuccess { setFlex(it.copy(supported = true)) }
        .onFailure { context.services.notifier.error(it.toUiText()) }
}

@Composable
private fun ListingCard(context: FeatureContext, panel: PanelApi, id: String) {
    val directory = rememberBeta(BetaFeature.SERVER_DIRECTORY) && panel.allows("directory")
    val packs = rememberBeta(BetaFeature.PACK_ADVERTISE) && panel.allows("listing")
    if (!directory && !packs) return
    val scope = rememberCoroutineScope()
    var listed by remember { mutableStateOf(false) }
    var packUrl by remember { mutableStateOf("") }
    var packTitle by remember { mutableStateOf("") }
    // A blank URL counts as valid because applying with no URL removes the listing.
    val packUrlOk = packUrl.isBlank() || PackLinks.isAllowed(packUrl)
    HostingCard(LocalExtrasStrings.listingTitle(), Icons.Outlined.Public) {
        if (directory) {
            HintText(LocalExtrasStrings.listingHint())
            SwitchRow(
                icon = Icons.Outlined.Public,
                title = LocalExtrasStrings.listingListed(),
                hint = null,
                checked = listed,
                onCheckedChange = { listed = it },
            )
        }
        if (packs) {
            OutlinedTextField(
                value = packUrl,
                onValueChange = { packUrl = it.trim().take(300) },
                label = { Text(LocalExtrasStrings.listingPackUrl()) },
                singleLine = true,
                isError = !packUrlOk,
                supportingText = {
                    Text(
                        if (!packUrlOk) LocalExtrasStrings.listingBadPackUrl()
                        else LocalExtrasStrings.listingPackHint(),
                    )
                },
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = packTitle,
                onValueChange = { packTitle = it.take(64) },
                label = { Text(LocalExtrasStrings.listingPackTitle()) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // Applying is blocked while the pack URL fails the check.
        Button(
            onClick = {
                scope.launch {
                    // Visibility is saved before the listing. If it throws, the listing call is
                    // skipped and only that error is shown.
                    runCatching {
                        if (directory) panel.setVisibility(id, listed)
                        if (packs) {
                            if (packUrl.isBlank()) panel.removeListing(id)
                            else panel.setListing(id, title = packTitle, url = packUrl)
                        }
                    }.onFailure { context.services.notifier.error(it.toUiText()) }
                }
            },
            enabled = packUrlOk,
            colors = accentButtonColors(),
        ) { Text(LocalExtrasStrings.listingApply()) }
    }
}
