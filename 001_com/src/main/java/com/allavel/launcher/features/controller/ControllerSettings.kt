package com.allavel.launcher.features.controller

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.settings.LabeledRow
import com.allavel.launcher.features.settings.SettingsCard
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.features.shortcuts.KeyStroke
import com.allavel.launcher.features.shortcuts.keyboardShortcuts
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.Switch
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * Settings › Appearance › Controller (CONTROLLER_MODE): the controller-mode switch, what the pad
 * reader sees (Steam detection, connected pad), a live controller test, and the keyboard shortcuts.
 */
@Composable
fun ControllerSettingsSection(context: FeatureContext) {
    if (!rememberBeta(BetaFeature.CONTROLLER_MODE)) return
    val services = context.services
    val settings by services.settings.state.collectAsState()
    val gamepads = services.gamepads
    val connected by gamepads.connected.collectAsState()
    val device by gamepads.device.collectAsState()
    val steam = remember { SteamEnvironment.detect() }
    val testing = remember { mutableStateOf(false) }
    val verboseBefore = remember { mutableStateOf(gamepads.verbose) }

    SettingsCard(ControllerStrings.settingTitle(), Icons.Outlined.SportsEsports) {
        LabeledRow(ControllerStrings.settingTitle(), ControllerStrings.settingHint()) {
            Switch(
                checked = settings.controllerMode,
                onCheckedChange = { on -> services.settings.update { it.copy(controllerMode = on) } },
            )
        }
        if (steam.steamDeck) {
            Text(ControllerStrings.steamDeckDetected(), style = MaterialTheme.typography.bodySmall)
        } else if (steam.suggestsControllerMode) {
            Text(ControllerStrings.steamDetected(), style = MaterialTheme.typography.bodySmall)
        }
        Text(
            when {
                !gamepads.supported -> ControllerStrings.gamepadUnsupported()
                connected && device != null -> ControllerStrings.gamepadConnectedNamed(device!!)
                connected -> ControllerStrings.gamepadConnected()
                else -> ControllerStrings.gamepadNone()
            },
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        if (gamepads.supported) {
            TextButton(onClick = {
                if (testing.value) gamepads.verbose = verboseBefore.value else verboseBefore.value = gamepads.verbose
                testing.value = !testing.value
            }) {
                Text(if (testing.value) ControllerStrings.stopTest() else ControllerStrings.testController())
            }
        }
        if (testing.value) ControllerTest(context, verboseBefore.value, testing)
        if (rememberBeta(BetaFeature.KEYBOARD_SHORTCUTS)) {
            OutlinedButton(
                onClick = { services.keyboardShortcuts.dispatch(KeyStroke(Key.F1), preview = true) },
                content = ComposableSingletonsControllerMode.shortcutsButtonContent,
            )
        }
    }
}

/** Live view of what the launcher reads from the pad; verbose pad logging is on while it shows. */
@Composable
private fun ControllerTest(context: FeatureContext, before: Boolean, testing: androidx.compose.runtime.MutableState<Boolean>) {
    val gamepads = context.services.gamepads
    // Leaving the page mid-test restores the logging as it was before the test.
    DisposableEffect(gamepads) {
        gamepads.verbose = true
        ControllerTestDisposeEffect(gamepads, before, testing)
    }
    val pad by gamepads.pad.collectAsState()
    val last by gamepads.lastInput.collectAsState()
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(ControllerStrings.testHint(), style = MaterialTheme.typography.bodySmall)
        val held = PadLabels.buttons(pad)
        Text(
            ControllerStrings.held(if (held.isEmpty()) ControllerStrings.nothingHeld() else held.joinToString(" ")),
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(ControllerStrings.stick("${pad.lx}, ${pad.ly}"), style = MaterialTheme.typography.bodyMedium)
        Text(
            last?.let { ControllerStrings.lastInput(PadLabels.action(it.action), it.count) } ?: ControllerStrings.noInputYet(),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
