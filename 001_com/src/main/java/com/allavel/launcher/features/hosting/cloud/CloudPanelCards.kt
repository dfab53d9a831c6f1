/*
 * Renders the extra cloud cards for one server: cross-play and voice-chat integrations, flex
 * sleep, and the directory listing with an optional pack advert. The entry composable stops early
 * when hosting has no panel. Otherwise it starts a one-time profile load and then calls each card.
 * Each card decides on its own whether to appear by combining a beta flag with panel.allows. Where
 * a card loads state, it does so in a LaunchedEffect keyed by the server key. Writes go through
 * PanelApi in coroutines from rememberCoroutineScope, and results are reported through
 * context.services.notifier.
 */
package com.allavel.launcher.features.hosting.cloud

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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.ui.components.Selector
import com.allavel.launcher.ui.components.accentButtonColors
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * The per-server "extra" capability cards — integrations, flex sleep, and the
 * directory listing + pack advert. Every card is gated by its beta flag and
 * the panel's allowed features.
 */
@Composable
internal fun CloudPanelCards(context: FeatureContext, server: ServerSummary) {
    // With no panel, no card is rendered at all.
    val panel = context.services.hosting.panel ?: return
    // Load the panel profile once if it isn't known yet.
    LaunchedEffect(panel) {
        // runCatching swallows a failed load, so the profile stays null; the effect is keyed on
        // panel, so it reruns only when the panel instance changes.
        if (panel.profile.value == null) runCatching { panel.me() }
    }

    // Integrations and listing are keyed by server.identifier, while flex sleep takes server.uuid.
    IntegrationsCard(context, panel, server.identifier)
    FlexSleepCard(context, panel, server.uuid)
    ListingCard(context, panel, server.identifier)
    CloudMotdCard(context, server.identifier, server.name)
}

// ── Integrations: cross-play + voice chat ──────────────────────────────────

@Composable
private fun IntegrationsCard(context: FeatureContext, panel: PanelApi, id: String) {
    // Here beta gates only the cross-play switch; voiceOn gates the voice switch.
    val beta = rememberBeta(BetaFeature.BEDROCK_CROSSPLAY) && panel.allows("crossplay")
    val voiceOn = rememberBeta(BetaFeature.VOICE_CHAT) && panel.allows("voice_chat")
    if (!beta && !voiceOn) return
    val scope = rememberCoroutineScope()
    val state = remember { mutableStateOf<Integrations?>(null) }
    val busy = remember { mutableStateOf(false) }
    LaunchedEffect(id) {
        // A failed fetch becomes Integrations(null, null), so the card still shows both switches
        // off; state is null only until this first load finishes.
        state.value = runCatching { panel.integrations(id) }.getOrNull() ?: Integrations(null, null)
    }
    // Nothing is updated optimistically: busy disables both switches until the server answers, and
    // a switch flips only to the state the server returns.
    fun set(which: Integration, on: Boolean) {
        busy.value = true
        scope.launch {
            runCatching { panel.setIntegration(id, which, on) }
                .onSuccess { next ->
                    state.value = state.value?.let {
                        // Only the toggled field is replaced with the returned IntegrationState;
                        // the let leaves state untouched if it is still null.
                        if (which == Integration.CROSSPLAY) it.copy(crossplay = next) else it.copy(voiceChat = next)
                    }
                    context.services.notifier.info(
                        UiText.of(if (next.mode == "gate") PanelStrings.gateMode else PanelStrings.restartRequired),
                    )
                }
                .onFailure { e ->
                    context.services.notifier.error(
                        if ((e as? CloudApiException)?.code == "port_not_public") UiText.of(PanelStrings.portNotPublic) else e.toUiText(),
                    )
                }
            // This runs after either outcome because runCatching catches the exception, so the
            // switches are re-enabled on failure too.
            busy.value = false
        }
    }
    HostingCard(title = LocalExtrasStrings.regionTitle(), icon = Icons.Outlined.Hub) {
        // The card body stays empty until the first load has set state.
        val snapshot = state.value ?: return@HostingCard
        if (beta) {
            SwitchRow(
                icon = Icons.Outlined.Devices,
                title = ExtrasStrings.crossplayTitle(),
                subtitle = ExtrasStrings.crossplayHint(),
                checked = snapshot.crossplay?.enabled == true,
                enabled = !busy.value,
                onChange = { on -> set(Integration.CROSSPLAY, on) },
            )
            // The hint appears only while cross-play is enabled. Gate mode shows the gate text.
            // Otherwise it shows the join address, and if there is no address or port it says a
            // restart is required.
            snapshot.crossplay?.takeIf { it.enabled }?.let { xp ->
                val line = when {
                    xp.mode == "gate" -> PanelStrings.gateMode()
                    else -> xp.joinText()?.let { ExtrasStrings.crossplayAddress(it) } ?: PanelStrings.restartRequired()
                }
                HintText(line)
            }
        }
        if (voiceOn) {
            SwitchRow(
                icon = Icons.Outlined.Forum,
                title = ExtrasStrings.voiceTitle(),
                subtitle = ExtrasStrings.voiceHint(),
                checked = snapshot.voiceChat?.enabled == true,
                enabled = !busy.value,
                onChange = { on -> set(Integration.VOICE_CHAT, on) },
            )
        }
    }
}

/**
 * The address wins; otherwise the port is shown with a colon prefix, so port 19132 gives ":19132".
 * The result is null when both are null.
 */
private fun IntegrationState.joinText(): String? = address ?: port?.let { ":$it" }

// ── Flex sleep ──────────────────────────────────────────────────────────────

@Composable
private fun FlexSleepCard(context: FeatureContext, panel: PanelApi, uuid: String) {
    if (!rememberBeta(BetaFeature.SERVER_SLEEP) || !panel.allows("flex_sleep")) return
    val scope = rememberCoroutineScope()
    val state = remember { mutableStateOf<FlexSleep?>(null) }
    // A failed fetch leaves state null, which keeps the whole card hidden.
    LaunchedEffect(uuid) { state.value = runCatching { panel.flex(uuid) }.getOrNull() }
    val flex = state.value ?: return
    // The card is hidden until flex state loads, and it stays hidden whenever the server reports
    // sleep as unsupported.
    if (!flex.supported) return
    val locale = LocalLanguage.current
    // Each control sends only its own field and passes null for the other. The reply is stored
    // with supported forced to true, so the card cannot vanish after a successful save.
    fun save(timeout: Int?, wake: Boolean?) = scope.launch {
        runCatching { panel.setFlex(uuid, timeout, wake) }
            .onSuccess { flexState -> state.value = flexState.copy(supported = true) }
            .onFailure { e -> context.services.notifier.error(e.toUiText()) }
    }
    HostingCard(title = LocalExtrasStrings.sleepTitle(), icon = Icons.Outlined.Bedtime) {
        HintText(LocalExtrasStrings.sleepHint())
        // Presets, not a free-form box; the current value snaps to the nearest one.
        val choices = listOf(5, 10, 15, 30, 60, 120)
        // The stored timeout snaps to the nearest preset. For example, 20 maps to 15 (5 away
        // rather than 10), and 45 ties between 30 and 60, so minByOrNull keeps the first, 30. A
        // null timeout selects nothing. Presets of 60 and above are labelled in hours, so 120
        // reads as 2 hours.
        Selector(
            label = LocalExtrasStrings.sleepTitle(),
            options = choices,
            selected = flex.sleepTimeoutMinutes?.let { m -> choices.minByOrNull { abs(it - m) } },
            labelOf = { minutes ->
                if (minutes < 60) LocalExtrasStrings.sleepMinutes.resolve(locale, minutes)
                else LocalExtrasStrings.sleepHours.resolve(locale, minutes / 60)
            },
            onSelect = { minutes -> save(minutes, null) },
            modifier = Modifier.widthIn(max = 320.dp),
        )
        // A null autoWakeOnJoin shows as off.
        SwitchRow(
            icon = Icons.Outlined.Bedtime,
            title = LocalExtrasStrings.wakeOnJoin(),
            subtitle = null,
            checked = flex.autoWakeOnJoin == true,
            onChange = { on -> save(null, on) },
        )
        // Sleep and wake only report errors; the shown flex state is not refreshed afterwards.
        Row {
            OutlinedButton(
                onClick = {
                    scope.launch {
                        runCatching { panel.sleep(uuid) }
                            .onFailure { e -> context.services.notifier.error(e.toUiText()) }
                    }
                },
            ) { Text(LocalExtrasStrings.sleepNow()) }
            Spacer(Modifier.width(8.dp))
            OutlinedButton(
                onClick = {
                    scope.launch {
                        runCatching { panel.wake(uuid) }
                            .onFailure { e -> context.services.notifier.error(e.toUiText()) }
                    }
                },
            ) { Text(LocalExtrasStrings.wakeNow()) }
        }
    }
}

// ── Directory listing + optional pack advert ────────────────────────────────

@Composable
private fun ListingCard(context: FeatureContext, panel: PanelApi, id: String) {
    val directoryOn = rememberBeta(BetaFeature.SERVER_DIRECTORY) && panel.allows("directory")
    val packOn = rememberBeta(BetaFeature.PACK_ADVERTISE) && panel.allows("listing")
    if (!directoryOn && !packOn) return
    val scope = rememberCoroutineScope()
    // These fields start at false and empty on each composition entry and are not fetched from the
    // panel, so Save sends whatever is entered here.
    val listed = remember { mutableStateOf(false) }
    val packUrl = remember { mutableStateOf("") }
    val packName = remember { mutableStateOf("") }
    // A blank URL counts as valid, meaning no pack advert; a non-blank URL must pass
    // PackLinks.isAllowed.
    val urlValid = packUrl.value.isBlank() || PackLinks.isAllowed(packUrl.value)

    HostingCard(
        title = LocalExtrasStrings.listingTitle(),
        icon = Icons.Outlined.Public,
    ) {
        if (directoryOn) {
            HintText(LocalExtrasStrings.listingHint())
            SwitchRow(
                icon = Icons.Outlined.Public,
                title = LocalExtrasStrings.listingListed(),
                subtitle = null,
                checked = listed.value,
                onChange = { listed.value = it },
            )
        }
        if (packOn) {
            OutlinedTextField(
                value = packUrl.value,
                onValueChange = { packUrl.value = it.trim().take(300) },
                label = { Text(LocalExtrasStrings.listingPackUrl()) },
                isError = !urlValid,
                supportingText = {
                    Text(if (!urlValid) LocalExtrasStrings.listingBadPackUrl() else LocalExtrasStrings.listingPackHint())
                },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = packName.value,
                onValueChange = { packName.value = it.take(64) },
                label = { Text(LocalExtrasStrings.listingPackName()) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // Save is disabled while the URL is invalid, so a rejected link is never sent.
        Button(
            onClick = {
                scope.launch {
                    runCatching {
                        // When both features are on, setListing runs twice: first without pack
                        // fields, then with them. The second call's values are the last sent. If
                        // the first call throws, the second is skipped and the failure is
                        // reported.
                        if (directoryOn) panel.setListing(id, listed = listed.value, packUrl = null, packName = null)
                        if (packOn) {
                            panel.setListing(
                                id,
                                listed = listed.value,
                                packUrl = packUrl.value.ifBlank { null },
                                packName = packName.value.ifBlank { null },
                            )
                        }
                    }
                        .onSuccess {
                            // The saved notice appears only after every setListing call in the
                            // block has returned; blank pack fields were sent as null.
                            context.services.notifier.info(UiText.of(LocalExtrasStrings.listingSaved))
                        }
                        .onFailure { e ->
                            context.services.notifier.error(e.toUiText())
                        }
                }
            },
            enabled = urlValid,
            colors = accentButtonColors(),
            content = { Text(CommonStrings.save()) },
        )
    }
}
