/*
 * Shows the sign-in method selector; each choice is written straight into the settings store
 * through update and copy. Only when the official-launcher method is chosen does the rest appear:
 * a detection status read on the IO dispatcher, and two text fields for the launcher path and
 * game-folder overrides. Detection runs again whenever either override changes. A blank field is
 * stored as null, meaning the detected location is used, and the game-folder hint names the
 * default folder worked out from the OS and the detected install.
 */
package com.allavel.launcher.features.accounts

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import com.allavel.launcher.core.settings.SignInMethod
import com.allavel.launcher.features.settings.LabeledRow
import com.allavel.launcher.game.official.DetectionEnvironment
import com.allavel.launcher.game.official.OfficialLauncherDetector
import com.allavel.launcher.game.official.OfficialLauncherKind
import com.allavel.launcher.game.official.OfficialLauncherStatus
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.Selector
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Settings › Accounts: how Play signs in (here, or through the official Minecraft Launcher) and,
 * for the launcher, where it and its game folder are (empty = detected).
 */
@Composable
fun OfficialLauncherSettings(context: FeatureContext) {
    val services = context.services
    // collectAsState recomposes this screen after any settings change, including those made here.
    val settings by services.settings.state.collectAsState()
    // viaLauncher decides the hint and whether the launcher section is composed at all.
    val viaLauncher = settings.signInMethod == SignInMethod.MINECRAFT_LAUNCHER
    // Only these two methods are offered, so the map covers every option passed to Selector.
    val labels = mapOf(SignInMethod.DIRECT to OfficialLauncherUiStrings.methodDirect(), SignInMethod.MINECRAFT_LAUNCHER to OfficialLauncherUiStrings.methodLauncher())
    // Selecting a method writes it to settings; the screen then follows from the new settings
    // state.
    Selector(
        title = OfficialLauncherUiStrings.method(),
        options = listOf(SignInMethod.DIRECT, SignInMethod.MINECRAFT_LAUNCHER),
        selected = settings.signInMethod,
        getLabel = { labels.getValue(it) },
        onSelected = { method -> services.settings.update { it.copy(signInMethod = method) } },
        modifier = Modifier.fillMaxWidth(),
        hint = if (viaLauncher) OfficialLauncherUiStrings.methodLauncherHint() else OfficialLauncherUiStrings.methodDirectHint(),
    )
    // With direct sign-in the function stops here, so no detection runs and no launcher fields are
    // shown.
    if (!viaLauncher) return
    // Detection reads the disk, so it runs on IO again whenever either location changes.
    val status by produceState<OfficialLauncherStatus?>(null, settings.minecraftLauncherPath, settings.minecraftDir) {
        // A failed detection gives null, the same as still loading, so the status block stays
        // hidden.
        value = withContext(Dispatchers.IO) { runCatching { services.officialLauncher.status() }.getOrNull() }
    }
    // Each detected install kind gets its own label for the found line.
    val kinds = mapOf(
        OfficialLauncherKind.MICROSOFT_STORE to OfficialLauncherUiStrings.kindStore(),
        OfficialLauncherKind.WINDOWS_EXE to OfficialLauncherUiStrings.kindExe(),
        OfficialLauncherKind.MAC_APP to OfficialLauncherUiStrings.kindMac(),
        OfficialLauncherKind.LINUX_BINARY to OfficialLauncherUiStrings.kindLinux(),
        OfficialLauncherKind.FLATPAK to OfficialLauncherUiStrings.kindFlatpak(),
        OfficialLauncherKind.CUSTOM to OfficialLauncherUiStrings.kindCustom(),
    )
    // Nothing is drawn until detection returns a status.
    status?.let { s ->
        val install = s.install
        // With an install, the row names its kind and shows its location; without one, it says not
        // found and shows no location.
        LabeledRow(
            if (install != null) OfficialLauncherUiStrings.found(kinds.getValue(install.kind)) else OfficialLauncherUiStrings.notFound(),
            install?.location,
        ) {}
        // A location typed in Settings that does not exist is reported, not replaced by a detected launcher.
        s.missingOverride?.let {
            Text(OfficialLauncherUiStrings.overrideMissing(it), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        // The profiles file path is shown whether or not an install was found.
        Text(OfficialLauncherUiStrings.profilesFile(s.profilesFile), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    // A null override shows as an empty field; typing only spaces stores null again, which returns
    // to detection.
    OutlinedTextField(
        value = settings.minecraftLauncherPath ?: "",
        onValueChange = { v -> services.settings.update { it.copy(minecraftLauncherPath = v.ifBlank { null }) } },
        label = { Text(OfficialLauncherUiStrings.launcherPath()) },
        supportingText = { Text(OfficialLauncherUiStrings.launcherPathHint()) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    // While detection is still loading or has failed, status is null, so the default folder is
    // worked out without an install.
    val defaultDir = OfficialLauncherDetector.defaultMinecraftDir(DetectionEnvironment.current(services.platform.os), status?.install)
    // The same blank-to-null rule applies to the game-folder override.
    OutlinedTextField(
        value = settings.minecraftDir ?: "",
        onValueChange = { v -> services.settings.update { it.copy(minecraftDir = v.ifBlank { null }) } },
        label = { Text(OfficialLauncherUiStrings.minecraftDir()) },
        supportingText = { Text(OfficialLauncherUiStrings.minecraftDirHint(defaultDir)) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}
