package com.allavel.launcher.features.hosting.share

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudQueue
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Radar
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.features.hosting.AddressBlock
import com.allavel.launcher.features.hosting.HostingPage
import com.allavel.launcher.features.hosting.copy
import com.allavel.launcher.features.hosting.local.HintText
import com.allavel.launcher.features.hosting.local.HostingCard
import com.allavel.launcher.features.hosting.local.SwitchRow
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.launch

// State accessors the share actions (shareChoice, probeManualAddress) go through.
internal fun shareServerName(state: MutableState<String>): String = state.value
internal fun setShareServerName(state: MutableState<String>, value: String) { state.value = value }
internal fun shareUiState(state: State<ShareUiState>): ShareUiState = state.value
internal fun setSelectedChoice(state: MutableState<Choice?>, value: Choice?) { state.value = value }
internal fun setShareError(state: MutableState<ShareError?>, value: ShareError?) { state.value = value }
internal fun setShareBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun manualAddressHost(state: MutableState<String>): String = state.value
internal fun manualAddressPort(state: MutableState<String>): String = state.value
internal fun setManualAddressResult(state: MutableState<Pair<Boolean, String>?>, value: Pair<Boolean, String>?) { state.value = value }
internal fun setManualAddressChecking(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Hosting › Share: scans this computer and the home network for running servers, shares the
 * chosen one through the relay, and lists the shares with their address, pause and remove.
 */
@Composable
internal fun ShareServerScreen(context: FeatureContext) {
    val controller = context.services.hosting.share
    val stateState = controller.state.collectAsState()
    val state = stateState.value
    val scope = rememberCoroutineScope()
    val lang = LocalLanguage.current

    val choice = remember { mutableStateOf<Choice?>(null) }
    val name = remember { mutableStateOf("") }
    val shareError = remember { mutableStateOf<ShareError?>(null) }
    val busy = remember { mutableStateOf(false) }
    val host = remember { mutableStateOf("127.0.0.1") }
    val port = remember { mutableStateOf("25565") }
    val manualResult = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    val checking = remember { mutableStateOf(false) }

    DisposableEffect(controller) {
        controller.setVisible(true)
        ShareServerDisposeEffect(controller)
    }
    LaunchedEffect(controller) { if (!state.scanned) scanShareServers(controller) }

    fun choose(s: DetectedServer) {
        choice.value = Choice(s.kind, s.host, s.port, s.motd.ifBlank { s.address }, s.version)
    }

    HostingPage(context) {
        Text(ShareStrings.title(), style = MaterialTheme.typography.headlineSmall)
        HintText(ShareStrings.subtitle())

        HostingCard(ShareStrings.step1(), Icons.Outlined.Radar, trailing = {
            TextButton(enabled = !state.scanning, onClick = { scope.launch { scanShareServers(controller) } }) { Text(ShareStrings.scanAgain()) }
        }) {
            if (state.scanning) { Text(ShareStrings.scanning()); LinearProgressIndicator(Modifier.fillMaxWidth()) }
            if (state.scanned && !state.scanning && state.servers.isEmpty()) HintText(ShareStrings.noneFound())
            state.servers.forEach { s ->
                val selected = choice.value?.let { it.host == s.host && it.port == s.port && it.kind == s.kind } == true
                FilterChip(selected, { choose(s) }, label = {
                    Text(ShareStrings.serverLine(s.kind.name.lowercase(), s.version, s.address, s.players, s.maxPlayers))
                })
            }
            Text(ShareStrings.enterAddress(), style = MaterialTheme.typography.labelLarge)
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(host.value, { host.value = it }, label = { Text(ShareStrings.address()) }, singleLine = true, modifier = Modifier.weight(1f))
                Spacer(Modifier.width(8.dp))
                OutlinedTextField(port.value, { port.value = it.filter(Char::isDigit).take(5) }, label = { Text(ShareStrings.port()) }, singleLine = true, modifier = Modifier.width(120.dp))
                Spacer(Modifier.width(8.dp))
                OutlinedButton(enabled = !checking.value, onClick = {
                    checking.value = true
                    scope.launch {
                        probeManualAddress(controller, ShareStrings.found, lang, { choose(it) }, host, port, manualResult, checking)
                    }
                }) { Text(ShareStrings.check()) }
            }
            HintText(ShareStrings.addressHint())
            manualResult.value?.let { (ok, text) ->
                Text(text, color = if (ok) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error)
            }
        }

        HostingCard(ShareStrings.step2(), Icons.Outlined.Share) {
            val ch = choice.value
            if (ch == null) HintText(ShareStrings.chooseFirst())
            else Text("${ch.title} · ${ch.host}:${ch.port}")
            if (state.signedIn) {
                OutlinedTextField(name.value, { name.value = it }, label = { Text(ShareStrings.nameLabel()) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                HintText(ShareStrings.nameHint())
            } else {
                HintText(ShareStrings.signInToKeepName())
            }
            shareError.value?.let { Text(it.text.text(), color = MaterialTheme.colorScheme.error) }
            Button(enabled = ch != null && !busy.value, onClick = {
                val picked = choice.value ?: return@Button
                busy.value = true
                shareError.value = null
                scope.launch { shareChoice(controller, picked, name, stateState, choice, shareError, busy) }
            }) { Text(if (busy.value) ShareStrings.sharing() else ShareStrings.shareButton(ch?.title.orEmpty())) }
        }

        HostingCard(ShareStrings.sharedServers(), Icons.Outlined.Dns) {
            state.error?.let { Text(it.text.text(), color = MaterialTheme.colorScheme.error) }
            state.shares.forEach { view ->
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(view.share.title, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                        Text(
                            when (view.status) {
                                ShareStatus.ONLINE -> ShareStrings.statusOnline()
                                ShareStatus.CONNECTING -> ShareStrings.statusConnecting()
                                ShareStatus.STOPPED -> ShareStrings.statusStopped()
                                ShareStatus.PAUSED -> ShareStrings.statusPaused()
                                ShareStatus.SERVER_OFFLINE -> ShareStrings.statusServerOffline()
                                ShareStatus.PROBLEM -> ShareStrings.statusProblem()
                            },
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                    val address = view.address
                    if (address != null) AddressBlock(address, large = false) { context.copy(address) }
                    else HintText(ShareStrings.waitingForAddress())
                    view.bedrockPort?.let { p -> address?.let { HintText(ShareStrings.bedrockJoin(it.substringBefore(':'), p)) } }
                    view.message?.let { HintText(it.text()) }
                    HintText("${view.players}/${view.maxPlayers} ${ShareStrings.players()} · ${view.connections} ${ShareStrings.connections()} · ${ShareStrings.sharedFrom()} ${view.share.target}")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { scope.launch { toggleSharedServerPaused(controller, view.share) } }) {
                            Text(if (view.share.paused) ShareStrings.startSharing() else ShareStrings.stopSharing())
                        }
                        TextButton(onClick = { scope.launch { removeSharedServer(controller, view.share) } }) { Text(ShareStrings.remove()) }
                    }
                }
            }
        }

        if (state.background.available) {
            HostingCard(ShareStrings.backgroundTitle(), Icons.Outlined.CloudQueue) {
                HintText(ShareStrings.backgroundBody())
                SwitchRow(Icons.Outlined.CloudQueue, ShareStrings.backgroundTitle(), state.background.state, state.background.on, enabled = !state.background.busy) { on ->
                    scope.launch { setShareBackground(controller, on) }
                }
                state.background.error?.let { Text(it.text(), color = MaterialTheme.colorScheme.error) }
            }
        }
    }
}
