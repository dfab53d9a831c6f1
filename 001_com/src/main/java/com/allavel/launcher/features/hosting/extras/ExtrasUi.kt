/*
 * Shows an instance's voice-room state as a toolbar button and, once tapped, a dialog whose switch
 * turns the room on or off. The status is read synchronously from the extras service and
 * recomputed only when one of its remember keys changes. Toggling runs the extras call in a
 * coroutine, reports failure or, when switching on, an info hint, then bumps a local revision so
 * the status is read again.
 */
package com.allavel.launcher.features.hosting.extras

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Forum
import com.allavel.launcher.ui.components.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.allavel.launcher.features.hosting.local.HintText
import com.allavel.launcher.features.hosting.local.SwitchRow
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.TooltipIconButton
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.launch

/**
 * Bouton « Vocal » d’une carte d’instance : active ou coupe le salon vocal de l’instance, puis
 * affiche son adresse (ou l’attente du relais) tant qu’il est actif.
 */
@Composable
fun InstanceVoiceButton(context: FeatureContext, instance: Instance) {
    val extras = context.services.hosting.extras
    var open by remember { mutableStateOf(false) }
    var revision by remember { mutableIntStateOf(0) }
    val shares by context.services.hosting.share.state.collectAsState()
    // Bumping revision after a toggle, or a new share state, re-runs instanceVoice; otherwise the
    // cached status would keep showing the old state.
    val status = remember(instance.id, revision, shares) { extras.instanceVoice(instance.id) }
    TooltipIconButton(
        imageVector = Icons.Outlined.Forum,
        contentDescription = ExtrasStrings.voiceTitle(),
        onClick = { open = true },
        active = status.on,
    )
    // Everything below exists only while the dialog is open, so closing it drops busy and the
    // scope; reopening starts with busy false.
    if (!open) return

    val scope = rememberCoroutineScope()
    // Disables the switch while a toggle is in flight so two setInstanceVoice calls cannot
    // overlap.
    var busy by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { open = false },
        confirmButton = { TextButton(onClick = { open = false }) { Text(ExtrasStrings.done()) } },
        title = { Text(ExtrasStrings.voiceTitle()) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                SwitchRow(
                    Icons.Outlined.Forum,
                    ExtrasStrings.voiceTitle(),
                    ExtrasStrings.voiceInstanceHint(),
                    status.on,
                    enabled = !busy,
                ) { on ->
                    busy = true
                    // This scope leaves composition with the dialog, so dismissing the dialog
                    // mid-call cancels the pending toggle.
                    scope.launch {
                        runCatching {
                            extras.setInstanceVoice(instance.id, instance.loader.id, instance.minecraftVersion, instance.name, on)
                        }.onFailure { context.services.notifier.error(it.toUiText()) }
                            .onSuccess {
                                // Only turning the room on shows the hint; turning it off succeeds
                                // silently.
                                if (on) {
                                    context.services.notifier.info(UiText.of(ExtrasStrings.voiceInstanceHint))
                                }
                            }
                        // Runs after success or failure alike, re-enabling the switch and forcing
                        // a fresh status read.
                        busy = false
                        revision++
                    }
                }
                if (status.on) {
                    // While on, a null address means the relay has not answered yet, so the
                    // waiting text is shown instead.
                    HintText(status.address?.let { ExtrasStrings.voiceAddress(it) } ?: ExtrasStrings.waitingForRelay())
                }
            }
        },
    )
}
