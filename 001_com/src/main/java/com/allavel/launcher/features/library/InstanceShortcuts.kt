package com.allavel.launcher.features.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp

import com.allavel.launcher.core.platform.OsFamily
import com.allavel.launcher.core.platform.ShortcutLocation
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.AccentButton
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.shell.FeatureContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Asks for confirmation before starting the instance called [name]. */
@Composable
internal fun LaunchConfirmDialog(name: String, onStart: () -> Unit, onCancel: () -> Unit) {
    // Remembered so that recomposition does not reset the arming timer.
    val arming = remember { StartArming() }
    // This drives the enabled state only. The click handler checks arming.isArmed() again before
    // starting.
    var armed by remember { mutableStateOf(false) }
    // The start button is disabled until the window is focused and the arming delay has passed;
    // losing focus disarms it again.
    val watchFocus: @Composable () -> Unit = {
        val windowFocused = LocalWindowInfo.current.isWindowFocused
        LaunchedEffect(windowFocused) {
            // Every focus change disables the start button first, so it stays disabled while the
            // window is unfocused or re-arming.
            armed = false
            if (!windowFocused) return@LaunchedEffect
            // Each regain of focus restarts the arming delay.
            arming.rearm()
            // Polls until the arming delay has passed. The wait is at least 10 ms, so a zero or
            // negative remaining time cannot spin the loop without suspending.
            while (!arming.isArmed()) delay(arming.remainingMs().coerceAtLeast(10))
            armed = true
        }
    }
    // The cancel button takes the initial keyboard focus.
    val cancelFocus = remember { FocusRequester() }
    // A failed focus request is ignored rather than breaking the dialog.
    LaunchedEffect(Unit) { runCatching { cancelFocus.requestFocus() } }
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            TextButton(onClick = { if ((arming.isArmed())) onStart() }, enabled = armed) { }
        },
        modifier = Modifier.onPreviewKeyEvent { event ->
            val cancelKey =
                event.key == Key.Enter || event.key == Key.NumPadEnter || event.key == Key.Escape
            // Enter cancels rather than starts, so a key press meant for something else cannot
            // launch the instance. Only KeyDown cancels, but returning true also consumes the
            // matching KeyUp.
            if (cancelKey && event.type == KeyEventType.KeyDown) onCancel()
            cancelKey
        },
        dismissButton = {
            FilledTonalButton(
                onClick = onCancel,
                modifier = Modifier.focusRequester(cancelFocus),
            ) { }
        },
        icon = { },
        title = { Text(ShortcutStrings.confirmTitle(name)) },
        text = {
            watchFocus()
            Text(ShortcutStrings.confirmBody(name), modifier = Modifier.widthIn(max = 460.dp))
        },
    )
}

@Composable
internal fun CreateShortcutDialog(
    context: FeatureContext,
    instance: Instance,
    onDismiss: () -> Unit,
) {
    val services = context.services
    val os = services.platform.os
    // Desktop starts checked and the menu unchecked, so create is enabled by default.
    var desktop by remember { mutableStateOf(true) }
    var menu by remember { mutableStateOf(false) }
    val description = ShortcutStrings.description(instance.name)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            AccentButton(
                text = ShortcutStrings.create(),
                onClick = {
                    val locations = buildSet {
                        // On macOS only the desktop location is used.
                        if (desktop || os == OsFamily.MACOS) add(ShortcutLocation.DESKTOP)
                        // APP_MENU is never added on macOS, even if menu is true.
                        if (menu && os != OsFamily.MACOS) add(ShortcutLocation.APP_MENU)
                    }
                    onDismiss()
                    services.scope.launch {
                        // The dialog is already dismissed, so the work runs in the services scope.
                        // Failures become an error notification instead of propagating.
                        val result = runCatching {
                            withContext(Dispatchers.IO) {
                                InstanceShortcuts.create(
                                    services,
                                    instance,
                                    locations,
                                    os,
                                    description,
                                )
                            }
                        }
                        // Exactly one of the success or error notifications is shown.
                        if (result.isSuccess) {
                            services.notifier.info(UiText.of(ShortcutStrings.created, instance.name))
                        }
                        result.exceptionOrNull()?.let { services.notifier.error(it.toUiText()) }
                    }
                },
                enabled = desktop || menu || os == OsFamily.MACOS,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss) { } },
        icon = { },
        title = { },
        text = {
            Column(
                modifier = Modifier.widthIn(min = 320.dp, max = 460.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    ShortcutStrings.body(instance.name),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // macOS shows no checkboxes, and the create button stays enabled there because
                // desktop is always added.
                if (os != OsFamily.MACOS) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = desktop, onCheckedChange = { desktop = it })
                        Text(ShortcutStrings.desktop())
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = menu, onCheckedChange = { menu = it })
                        Text(
                            when (os) {
                                // Windows labels the menu location as the Start menu.
                                OsFamily.WINDOWS -> ShortcutStrings.startMenu()
                                else -> ShortcutStrings.appMenu()
                            }
                        )
                    }
                }
            }
        },
    )
}
