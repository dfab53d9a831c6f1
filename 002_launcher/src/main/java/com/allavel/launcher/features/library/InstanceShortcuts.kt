/*
 * Builds per-instance launch shortcuts and the deep links they carry, and hosts the two dialogs
 * that create or confirm such launches. A shortcut runs the launcher with `--launch-instance` and
 * the instance id, together with a link whose path `instanceIdOf` turns back into that id.
 * `create` first writes an icon file through `icon`, then hands a `ShortcutSpec` to `Shortcuts`.
 * `CreateShortcutDialog` gathers the locations and starts creation on the services scope.
 * `LaunchConfirmDialog` gates its start button on window focus and an arming step, and routes
 * Enter and Escape to cancel.
 */
package com.allavel.launcher.features.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.AppInfo
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.core.platform.OsFamily
import com.allavel.launcher.core.platform.ShortcutLocation
import com.allavel.launcher.core.platform.ShortcutSpec
import com.allavel.launcher.core.platform.Shortcuts
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.AccentButton
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.shell.FeatureContext
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlinx.coroutines.launch

/**
 * Desktop shortcuts and deep links for single instances.
 */
object InstanceShortcuts {
    const val HOST = "launch"

    /** The deep link a shortcut carries. */
    fun link(instanceId: String): String = "allavel://$HOST/$instanceId"

    /**
     * The instance id a deep-link *path* names, or `null` when it names none.
     *
     * Surrounding `/` are stripped and the rest must look like an instance id.
     */
    fun instanceIdOf(path: String?): String? =
        path?.trim('/')?.takeIf { it.matches(Regex("[A-Za-z0-9][A-Za-z0-9_-]{0,127}")) }

    /**
     * Create shortcuts for [instance] at every requested location.
     */
    fun create(
        services: AppServices,
        instance: Instance,
        locations: Set<ShortcutLocation>,
        os: OsFamily = services.platform.os,
        description: String,
    ): List<Path> = Shortcuts.create(
        spec = ShortcutSpec(
            name = instance.name,
            command = Shortcuts.command(os, listOf("--launch-instance", instance.id), link(instance.id)),
            description = description,
            icon = icon(services.paths, instance, os),
        ),
        locations = locations,
        os = os,
    )

    /**
     * Writes this instance's icon (its custom icon, else the launcher's) in a
     * form [Shortcuts] can place; `null` on macOS or when anything fails.
     */
    fun icon(paths: LauncherPaths, instance: Instance, os: OsFamily): Path? = runCatching {
        // The custom file is read only when the instance is marked `custom` and the file exists.
        // If `ImageIO.read` returns null for it, the bundled PNG is used instead, and if that
        // resource is missing the whole function returns null.
        val image = (paths.customIcon(instance.id).takeIf { instance.icon == "custom" && Files.isRegularFile(it) }
            ?.let { ImageIO.read(it.toFile()) })
            ?: AppInfo::class.java.getResourceAsStream("/icons/allavel-256.png")
                ?.use(ImageIO::read)
            ?: return null

        // There is one file per instance id, so a later call writes over the icon from an earlier
        // one.
        val dir = Files.createDirectories(paths.root.resolve("shortcuts"))
        // The `when` is the value of the lambda, so the chosen path, or null, becomes the result.
        when (os) {
            OsFamily.WINDOWS -> dir.resolve("${instance.id}.ico").also {
                // Windows shortcuts take an `.ico`, so the image is encoded with `Shortcuts.ico`
                // and not written as PNG.
                Files.write(it, Shortcuts.ico(image))
            }
            OsFamily.LINUX -> dir.resolve("${instance.id}.png").also {
                // Linux gets a PNG passed through `Shortcuts.fit` with 256.
                ImageIO.write(Shortcuts.fit(image, 256), "png", it.toFile())
            }
            // On macOS no file is written and the spec carries no icon.
            OsFamily.MACOS -> null
        }
    }.getOrNull()
}

/** Asks before starting [name]. The start button is enabled, and [onStart]
 *  runs, only once the dialog's window is focused and the arming delay has
 *  passed, so a stray Enter can't start it. Enter, NumPadEnter and Escape
 *  all cancel. */
@Composable
internal fun LaunchConfirmDialog(
    name: String,
    onStart: () -> Unit,
    onCancel: () -> Unit,
) {
    // `arming` is checked again at click time, while `armed` is the Compose state that drives the
    // button's `enabled` flag. A click that lands before a recomposition catches up with a focus
    // loss therefore still does nothing.
    val arming = remember { StartArming() }
    var armed by remember { mutableStateOf(false) }

    // Re-arms whenever the window gains focus; the start button stays
    // disabled until arming completes.
    val watchFocus: @Composable () -> Unit = {
        val windowFocused = LocalWindowInfo.current.isWindowFocused
        LaunchedEffect(windowFocused) {
            // Cleared on every focus change, so losing focus disables the button before `disarm`
            // runs.
            armed = false
            if (windowFocused) {
                arming.arm()
                // Polls once per frame until arming completes. A further focus change restarts
                // this effect and cancels the wait, leaving `armed` false.
                while (!arming.isArmed()) withFrameNanos { }
                armed = true
            } else {
                arming.disarm()
            }
        }
    }
    // Attached to the Cancel button below.
    val cancelFocus = remember { FocusRequester() }

    // Cancel is focused immediately so Enter defaults to cancelling.
    LaunchedEffect(Unit) {
        // Any failure to move focus is ignored, and the dialog still works by mouse.
        runCatching { cancelFocus.requestFocus() }
    }

    // Remembered per `onCancel`, so a new callback gets a fresh handler.
    val onKey = remember(onCancel) {
        { event: KeyEvent ->
            if (event.key == Key.Enter || event.key == Key.NumPadEnter || event.key == Key.Escape) {
                // Only KeyDown cancels, so a single press cancels exactly once.
                if (event.type == KeyEventType.KeyDown) onCancel()
                // Both KeyDown and KeyUp are consumed, so these keys never reach the focused
                // button.
                true
            } else {
                false
            }
        }
    }
    // As a preview handler on the whole dialog, `onKey` sees keys before any child does. Enter
    // therefore cannot trigger Start even if Start holds focus.
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            TextButton(
                onClick = {
                    if (arming.isArmed()) onStart()
                },
                enabled = armed,
            ) { Text(ShortcutStrings.startNow()) }
        },
        modifier = Modifier.onPreviewKeyEvent(onKey),
        dismissButton = {
            FilledTonalButton(
                onClick = onCancel,
                modifier = Modifier.focusRequester(cancelFocus),
            ) { Text(ShortcutStrings.cancelLaunch()) }
        },
        icon = { Icon(Icons.Filled.PlayArrow, contentDescription = null) },
        title = { Text(ShortcutStrings.confirmTitle(name)) },
        text = {
            watchFocus()
            Text(
                ShortcutStrings.confirmBody(name),
                modifier = Modifier.widthIn(max = 460.dp),
            )
        },
    )
}

/** Asks where to put a shortcut for [instance] and creates it on confirm.
 *  Windows offers Desktop + Start Menu, other non-macOS systems Desktop +
 *  the app menu; macOS always uses the desktop. */
@Composable
internal fun CreateShortcutDialog(
    context: FeatureContext,
    instance: Instance,
    onDismiss: () -> Unit,
) {
    val services = context.services
    val os = services.platform.os
    var desktop by remember { mutableStateOf(true) }
    var menu by remember { mutableStateOf(false) }
    // Built during composition from the name and passed on to the shortcut spec.
    val description = ShortcutStrings.description(instance.name)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            AccentButton(
                ShortcutStrings.create(),
                onClick = {
                    val locations = buildSet {
                        // macOS always gets a desktop shortcut whatever the checkbox state, since
                        // it shows no checkboxes.
                        if (desktop || os == OsFamily.MACOS) add(ShortcutLocation.DESKTOP)
                        // The menu choice is dropped on macOS.
                        if (menu && os != OsFamily.MACOS) add(ShortcutLocation.APP_MENU)
                    }
                    onDismiss()
                    services.scope.launch {
                        // The location set is fixed before launching, and the work runs on
                        // `services.scope` after the dialog has closed, so creation is not tied to
                        // the dialog's lifetime.
                        createShortcut(services, instance, locations, os, description)
                    }
                },
                // macOS shows no checkboxes and always uses the desktop.
                enabled = desktop || menu || os == OsFamily.MACOS,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(ShortcutStrings.cancel()) } },
        icon = { Icon(Icons.Filled.Add, contentDescription = null) },
        title = { Text(ShortcutStrings.title()) },
        text = {
            Column(
                modifier = Modifier.widthIn(min = 320.dp, max = 460.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    ShortcutStrings.body(instance.name),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // On macOS `desktop` keeps its initial true and `menu` stays false. The enabled
                // check above also keeps the button active there.
                if (os != OsFamily.MACOS) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = desktop, onCheckedChange = { desktop = it })
                        Text(ShortcutStrings.desktop())
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = menu, onCheckedChange = { menu = it })
                        // Only the label differs by system; both choices map to `APP_MENU`. With
                        // both boxes unchecked the Create button is disabled, so an empty set is
                        // never submitted.
                        Text(
                            if (os == OsFamily.WINDOWS) ShortcutStrings.startMenu()
                            else ShortcutStrings.appMenu()
                        )
                    }
                }
            }
        },
    )
}
