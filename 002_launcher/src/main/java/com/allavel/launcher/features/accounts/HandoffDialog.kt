/*
 * Shows one alert dialog whose title, body and buttons all switch on the HandoffNotice variant.
 * For Opened it reports the profile, an optional server or world target, whether the launcher was
 * already running and a note about logs, then offers Got it or Open again. For NotInstalled it
 * explains the missing launcher, shows a configured location that was not found, and offers the
 * download page or the settings screen. If opening the download URL throws, runCatching drops the
 * error and the dialog is still dismissed. Both variants also keep a link that calls
 * onDisableIntegration.
 */
package com.allavel.launcher.features.accounts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.LocalAppServices
import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.game.official.HandoffNotice
import com.allavel.launcher.game.official.HandoffTarget
import com.allavel.launcher.game.official.OfficialLauncherDetector
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.AccentButton
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.shell.openOfficialLauncher
import kotlinx.coroutines.launch

/**
 * Explains a hand-off to the official Minecraft Launcher ([HandoffNotice.Opened]), or that it is
 * not installed ([HandoffNotice.NotInstalled]), with the ways on: open it again, download it,
 * open the settings, or switch back to direct Microsoft sign-in ([onDisableIntegration]).
 */
@Composable
fun HandoffDialog(
    notice: HandoffNotice,
    onDismiss: () -> Unit,
    onDisableIntegration: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // The app services are read here because Open again passes them to openOfficialLauncher.
    val services = LocalAppServices.current
    // The scope belongs to this dialog's place in composition, so a relaunch started by Open again
    // is cancelled if the dialog leaves composition first.
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(Icons.Outlined.Info, contentDescription = null) },
        title = {
            Text(
                when (notice) {
                    is HandoffNotice.Opened -> OfficialLauncherUiStrings.openedTitle()
                    is HandoffNotice.NotInstalled -> OfficialLauncherUiStrings.notInstalledTitle()
                },
            )
        },
        text = {
            Column(Modifier.widthIn(min = 360.dp, max = 480.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The body switches on the same notice as the title, so each variant gets its own
                // text block above the shared link.
                when (notice) {
                    is HandoffNotice.Opened -> {
                        // Opened always starts with the profile name that was handed off.
                        Text(OfficialLauncherUiStrings.openedBody(notice.profileName), style = MaterialTheme.typography.bodyMedium)
                        // A null target means the launcher was opened without a server or world,
                        // so no extra line is added.
                        when (val target = notice.target) {
                            is HandoffTarget.Server -> Text(OfficialLauncherUiStrings.openedServer(target.address), style = MaterialTheme.typography.bodyMedium)
                            is HandoffTarget.World -> Text(OfficialLauncherUiStrings.openedWorld(target.folder), style = MaterialTheme.typography.bodyMedium)
                            // Without a target nothing is drawn.
                            null -> Unit
                        }
                        // This extra note appears only when the official launcher was already
                        // running at hand-off time.
                        if (notice.launcherWasRunning) {
                            Text(OfficialLauncherUiStrings.openedWasRunning(), style = MaterialTheme.typography.bodySmall)
                        }
                        // The log note is shown for every Opened notice, in the muted colour.
                        Text(OfficialLauncherUiStrings.noLog(), style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    is HandoffNotice.NotInstalled -> {
                        // NotInstalled always shows its body text first.
                        Text(OfficialLauncherUiStrings.notInstalledBody(), style = MaterialTheme.typography.bodyMedium)
                        // The error line appears only when a location override was set and not
                        // found; otherwise missingOverride is null and nothing is drawn.
                        notice.missingOverride?.let {
                            Text(OfficialLauncherUiStrings.overrideMissing(it), color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                // This link sits outside the when, so both variants show it; the dialog does not
                // dismiss itself here and leaves that to onDisableIntegration's caller.
                TextButton(onClick = onDisableIntegration) { Text(OfficialLauncherUiStrings.methodDirect()) }
            }
        },
        confirmButton = {
            when (notice) {
                is HandoffNotice.Opened -> AccentButton(OfficialLauncherUiStrings.gotIt(), onClick = onDismiss)
                is HandoffNotice.NotInstalled -> AccentButton(
                    OfficialLauncherUiStrings.download(),
                    onClick = { runCatching { DesktopIntegration.openUrl(OfficialLauncherDetector.DOWNLOAD_URL) }; onDismiss() },
                    icon = Icons.AutoMirrored.Outlined.OpenInNew,
                )
            }
        },
        dismissButton = {
            when (notice) {
                is HandoffNotice.Opened -> TextButton(onClick = { scope.launch { openOfficialLauncher(services) } }) {
                    // Open again launches openOfficialLauncher in the dialog's scope and does not
                    // call onDismiss, so the dialog stays open.
                    Text(OfficialLauncherUiStrings.openAgain())
                }
                is HandoffNotice.NotInstalled -> TextButton(onClick = { onDismiss(); onOpenSettings() }) {
                    // Settings calls onDismiss first and then onOpenSettings, in that order.
                    Text(OfficialLauncherUiStrings.settings())
                }
            }
        },
    )
}
