/*
 * Shows the launcher-update card by collecting the update service's `state` and its `laterFor`
 * version set, and choosing one card per state kind. An `Available` offer is passed to `Offer`,
 * which explains how this install gets the version and sends Skip, Later, Update now and Open
 * download back to the service. `Ready` only reports that the installer is starting. `ManualStep`
 * and `Replaced` show follow-up instructions whose buttons call `dismiss` or `restartAppImage`.
 * Every card is wrapped in `BannerCard`, so all states share one width, padding and spacing.
 */
package com.allavel.launcher.features.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.AppInfo
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.core.platform.OsFamily
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.update.AvailableUpdate
import com.allavel.launcher.core.update.InstallChannel
import com.allavel.launcher.core.update.InstallerKind
import com.allavel.launcher.core.update.UpdateInstallers
import com.allavel.launcher.core.update.UpdateRoute
import com.allavel.launcher.core.update.UpdateState
import com.allavel.launcher.core.update.UpdateStrings
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.richtext.MarkdownView

/**
 * The launcher-update prompt floating over the shell (UPDATE_NOTIFICATIONS): an offered
 * version with its notes and the way this install gets it, then the hand-off steps
 * ([UpdateState.ManualStep], [UpdateState.Replaced]). "Later" hides the offer for this
 * session; "Skip" for this version.
 */
@Composable
fun UpdateBanner(services: AppServices, modifier: Modifier = Modifier) {
    // This returns before any flow is collected, so with the beta feature off nothing is composed
    // and no update state is observed.
    if (!rememberBeta(BetaFeature.UPDATE_NOTIFICATIONS)) return
    val updates = services.updates
    val state by updates.state.collectAsState()
    // The versions the user put off with "Later". Membership is tested by version, so a newer
    // offer still shows even when an older one was deferred.
    val later by updates.laterFor.collectAsState()
    // Binding `s` lets each branch read its own state's fields through a smart cast.
    when (val s = state) {
        is UpdateState.Available -> if (s.update.version !in later) {
            BannerCard(modifier) { Offer(services, s.update) }
        }
        is UpdateState.Ready -> BannerCard(modifier) {
            Text(UpdateStrings.available(s.update.version), style = MaterialTheme.typography.titleSmall)
            Text(UpdateUiStrings.startingInstaller(), style = MaterialTheme.typography.bodySmall)
        }
        is UpdateState.ManualStep -> BannerCard(modifier) {
            Text(UpdateStrings.available(s.update.version), style = MaterialTheme.typography.titleSmall)
            Text(
                when {
                    // The zip check has to come before the general macOS branch. Otherwise a macOS
                    // zip would get the generic macOS text. Every non-macOS system falls through
                    // to the Linux text.
                    s.os == OsFamily.MACOS && s.update.kind == InstallerKind.ZIP -> UpdateUiStrings.macZipManual()
                    s.os == OsFamily.MACOS -> UpdateUiStrings.macManual()
                    else -> UpdateUiStrings.linuxManual()
                },
                style = MaterialTheme.typography.bodySmall,
            )
            // The Linux text ends with a colon: the command completes it.
            if (s.os == OsFamily.LINUX) Command(UpdateInstallers.linuxAptHint(s.file))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // This opens the folder that holds the downloaded file, so the user can run it by
                // hand.
                TextButton(onClick = { DesktopIntegration.openFolder(s.file.parent) }) { Text(UpdateUiStrings.showFile()) }
                Button(onClick = { updates.dismiss() }) { Text(UpdateUiStrings.done()) }
            }
        }
        is UpdateState.Replaced -> BannerCard(modifier) {
            Text(UpdateUiStrings.appImageReplaced(s.update.version), style = MaterialTheme.typography.bodyMedium)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = { updates.dismiss() }) { Text(UpdateUiStrings.done()) }
                // Done dismisses the notice. Restart now asks the service to restart into the
                // replaced AppImage.
                Button(onClick = { updates.restartAppImage() }) { Text(UpdateUiStrings.restartNow()) }
            }
        }
        else -> Unit
    }
}

@Composable
private fun BannerCard(modifier: Modifier, content: @Composable () -> Unit) {
    // The caller's modifier comes first, then a fixed width of 420 dp.
    Card(
        modifier = modifier.width(420.dp),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh),
        elevation = CardDefaults.cardElevation(defaultElevation = 6.dp),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { content() }
    }
}

/** A command the user runs themselves: shown selectable, never run by the launcher. */
@Composable
private fun Command(text: String) {
    SelectionContainer {
        Text(text, style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace))
    }
}

@Composable
private fun Offer(services: AppServices, update: AvailableUpdate) {
    val updates = services.updates
    val gamesRunning by services.gamesRunning.collectAsState()
    val language = LocalLanguage.current
    // Keyed on the version, so the notes fold shut again whenever a different version is offered.
    var notesOpen by remember(update.version) { mutableStateOf(false) }
    // The notes are localised to the current UI language. When they are null, the What's new
    // toggle and the notes body are both left out.
    val notes = update.notes?.text(language)

    Text(UpdateStrings.available(update.version), style = MaterialTheme.typography.titleSmall)
    Text(
        UpdateUiStrings.currentVersion(AppInfo.version),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // How this install gets the version: the launcher installs it, a package manager does, or
    // only a download link can be offered.
    when (update.route) {
        // The installer route shows a hint only on Windows. On other systems this route adds no
        // text.
        UpdateRoute.INSTALLER -> if (services.platform.os == OsFamily.WINDOWS) {
            Text(UpdateUiStrings.windowsHint(), style = MaterialTheme.typography.bodySmall)
        }
        UpdateRoute.REPLACE_APPIMAGE -> Text(UpdateUiStrings.appImageHint(), style = MaterialTheme.typography.bodySmall)
        UpdateRoute.PACKAGE_MANAGER -> {
            Text(UpdateUiStrings.flatpakHint(), style = MaterialTheme.typography.bodySmall)
            // The package-manager update command is shown selectable, so the user can copy it and
            // run it.
            Command(updates.flatpakUpdateCommand())
        }
        UpdateRoute.DOWNLOAD_LINK -> {
            Text(
                if (updates.channel == InstallChannel.Rpm) UpdateUiStrings.rpmHint() else UpdateUiStrings.appImageReadOnly(),
                style = MaterialTheme.typography.bodySmall,
            )
            // The download URL is also shown as copyable text, next to the button that opens it.
            Command(update.url)
        }
    }
    // These are the two routes where the launcher performs the update itself. Only they are
    // blocked while games run.
    val installs = update.route == UpdateRoute.INSTALLER || update.route == UpdateRoute.REPLACE_APPIMAGE
    if (installs && gamesRunning) {
        // This uses the same condition that disables Update now below, so the warning explains the
        // disabled button.
        Text(UpdateUiStrings.gamesRunning(), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
    }
    if (notesOpen && notes != null) {
        // The notes are capped at 260 dp tall and scroll inside that space, so long notes cannot
        // stretch the card.
        Column(Modifier.heightIn(max = 260.dp).verticalScroll(rememberScrollState())) {
            MarkdownView(notes, null)
        }
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (notes != null) {
            TextButton(onClick = { notesOpen = !notesOpen }) { Text(UpdateUiStrings.whatsNew()) }
        }
        // Skip and Later are offered on every route.
        TextButton(onClick = { updates.skip(update) }) { Text(UpdateUiStrings.skip()) }
        TextButton(onClick = { updates.later(update) }) { Text(UpdateUiStrings.later()) }
        when {
            // `gamesRunning` is collected state, so the button re-enables by itself once the
            // running games stop.
            installs -> Button(onClick = { updates.updateNow(update) }, enabled = !gamesRunning) {
                Text(UpdateUiStrings.updateNow())
            }
            // The package-manager route reaches `else` and gets no primary button, because its
            // command is run by the user.
            update.route == UpdateRoute.DOWNLOAD_LINK -> Button(onClick = { DesktopIntegration.openUrl(update.url) }) {
                Text(UpdateUiStrings.openDownload())
            }
            else -> Unit
        }
    }
}
