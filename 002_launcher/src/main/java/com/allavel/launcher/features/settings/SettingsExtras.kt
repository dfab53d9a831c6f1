package com.allavel.launcher.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.RocketLaunch
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.isTraySupported
import com.allavel.launcher.core.platform.FilePickers
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.GameStartAction
import com.allavel.launcher.features.library.AdvancedLaunchStrings
import com.allavel.launcher.features.library.LaunchCommandFields
import com.allavel.launcher.features.library.WindowChoice
import com.allavel.launcher.features.library.WindowModeEditor
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.RadioRow
import com.allavel.launcher.ui.components.Switch
import com.allavel.launcher.ui.shell.FeatureContext
import com.allavel.launcher.ui.theme.AccentPalette
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Extra settings sections: accent colour, background image, advanced game defaults,
 * launch behaviour and Discord presence.
 */

// --- Appearance ---------------------------------------------------------------------------------

@Composable
fun ColumnScope.AppearanceExtras(context: FeatureContext) {
    val services = context.services
    val settings by services.settings.state.collectAsState()
    val scope = rememberCoroutineScope()

    val current = AccentPalette.normalize(settings.accentColor) ?: "#22C55E"

    // Accent swatches.
    Text(text = SettingsExtrasStrings.accent(), style = MaterialTheme.typography.labelLarge)
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        for ((key, hex) in AccentPalette.presets) {
            // Every preset must parse. The non-null assertion throws during composition if one
            // doesn't.
            val color = AccentPalette.parse(hex)!!
            val selected = current == hex
            val name = SettingsExtrasStrings.accentNames[key]?.invoke() ?: hex
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .background(color, CircleShape)
                    .border(
                        width = if (selected) 3.dp else 1.dp,
                        color = if (selected) MaterialTheme.colorScheme.onSurface
                        else MaterialTheme.colorScheme.outlineVariant,
                        shape = CircleShape,
                    )
                    .clip(CircleShape)
                    .semantics { contentDescription = name }
                    .selectable(
                        selected = selected,
                        role = Role.RadioButton,
                        onClick = {
                            services.settings.update {
                                // The default colour is stored as null rather than as its hex.
                                // That keeps an untouched setting and an explicit pick of the
                                // default in the same state.
                                it.copy(accentColor = if (AccentPalette.isDefault(hex)) null else hex)
                            }
                        },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                if (selected) {
                    Icon(
                        imageVector = Icons.Outlined.Check,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = if (luminanceIsLight(color)) Color.Black else Color.White,
                    )
                }
            }
        }
    }

    // Hex field for any other colour.
    var hexText by remember(current) {
        // Keyed on the stored accent, so the text is rebuilt whenever that changes. A swatch click
        // empties the field, and typing a valid hex replaces the typed text with its normalized
        // form.
        mutableStateOf(if (AccentPalette.presets.any { it.second == current }) "" else current)
    }
    // An empty field counts as valid, so clearing it shows no error and keeps the current accent.
    val hexValid = hexText.isBlank() || AccentPalette.normalize(hexText) != null
    OutlinedTextField(
        value = hexText,
        onValueChange = { v ->
            hexText = v
            AccentPalette.normalize(v)?.let { hex ->
                services.settings.update {
                    // Only input that normalizes is saved, so partial or invalid text never
                    // reaches settings.
                    it.copy(accentColor = if (AccentPalette.isDefault(hex)) null else hex)
                }
            }
        },
        label = { Text(SettingsExtrasStrings.accentCustom()) },
        singleLine = true,
        isError = !hexValid,
        supportingText = if (hexValid) null else ({ Text(SettingsExtrasStrings.accentInvalid()) }),
        textStyle = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
        modifier = Modifier.width(240.dp),
    )

    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

    // Background image.
    val backgrounds = services.paths.root.resolve("backgrounds")
    val pickTitle = SettingsExtrasStrings.pickTitle()
    LabeledRow(SettingsExtrasStrings.background(), SettingsExtrasStrings.backgroundHint()) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (settings.backgroundImage != null) {
                // The setting is cleared first so the UI drops the image at once. The file cleanup
                // then runs on the IO dispatcher to keep disk work off the UI thread.
                TextButton(onClick = {
                    services.settings.update { it.copy(backgroundImage = null) }
                    scope.launch(Dispatchers.IO) { clearBackground(backgrounds) }
                }) { Text(SettingsExtrasStrings.removeBackground()) }
            }
            // A cancelled picker returns null and the click does nothing.
            OutlinedButton(onClick = {
                val source = FilePickers.openFile(pickTitle, setOf("png", "jpg", "jpeg", "webp", "gif", "bmp"))
                    ?: return@OutlinedButton
                scope.launch { importBackground(source, backgrounds, services) }
            }) { Text(SettingsExtrasStrings.pickBackground()) }
        }
    }
    if (settings.backgroundImage != null) {
        val dim = settings.backgroundDim
        // Shown as a whole percentage, for example 0.45 becomes 45.
        Text(SettingsExtrasStrings.dim((dim * 100).toInt()), style = MaterialTheme.typography.bodyMedium)
        // The thumb is clamped to the slider range, but the stored value is left alone until the
        // user drags. A stored 0.1 reads "10" while the thumb sits at 0.3.
        Slider(
            value = dim.coerceIn(0.3f, 1f),
            onValueChange = { v -> services.settings.update { it.copy(backgroundDim = v) } },
            valueRange = 0.3f..1f,
        )
        val blur = settings.backgroundBlur
        // The label truncates, so a blur of 12.7 is shown as 12.
        Text(SettingsExtrasStrings.blur(blur.toInt()), style = MaterialTheme.typography.bodyMedium)
        Slider(
            value = blur.coerceIn(0f, 40f),
            onValueChange = { v -> services.settings.update { it.copy(backgroundBlur = v) } },
            valueRange = 0f..40f,
        )
    }
}

/** Perceived-luminance check so the check mark on a swatch is always legible. */
private fun luminanceIsLight(color: Color): Boolean {
    // A weighted sum of the channels. Pure green gives 0.587 and gets a white mark, while yellow
    // (1, 1, 0) gives 0.886 and gets a black one.
    val l = 0.299f * color.red + 0.587f * color.green + 0.114f * color.blue
    return l > 0.6f
}

// --- Game defaults — advanced (window geometry + global commands) -------------------------------

/**
 * The default game window and the global wrapper / pre-launch / post-exit commands.
 */
@Composable
fun ColumnScope.GameDefaultsAdvanced(context: FeatureContext) {
    val services = context.services
    val settings by services.settings.state.collectAsState()

    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    Text(text = SettingsExtrasStrings.gameWindowDefault(), style = MaterialTheme.typography.labelLarge)
    Text(
        text = SettingsExtrasStrings.gameWindowDefaultHint(),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // Fullscreen takes priority over any saved size. A custom window needs both width and height,
    // and one without the other counts as the default.
    val choice = when {
        settings.defaultFullscreen -> WindowChoice.FULLSCREEN
        settings.defaultGameWidth != null && settings.defaultGameHeight != null -> WindowChoice.CUSTOM
        else -> WindowChoice.DEFAULT
    }
    WindowModeEditor(
        choice = choice,
        width = settings.defaultGameWidth,
        height = settings.defaultGameHeight,
        title = AdvancedLaunchStrings.windowGameDefault(),
        apply = { c, w, h ->
            services.settings.update {
                // Width and height are cleared unless the choice is custom. Otherwise a leftover
                // size would make the next composition read the choice back as custom.
                it.copy(
                    defaultFullscreen = c == WindowChoice.FULLSCREEN,
                    defaultGameWidth = if (c == WindowChoice.CUSTOM) w else null,
                    defaultGameHeight = if (c == WindowChoice.CUSTOM) h else null,
                )
            }
        },
    )

    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    Text(text = AdvancedLaunchStrings.commands(), style = MaterialTheme.typography.labelLarge)
    // All three commands are written in one update, so editing one field keeps the others as
    // passed in.
    LaunchCommandFields(
        wrapper = settings.defaultWrapperCommand,
        preLaunch = settings.defaultPreLaunchCommand,
        postExit = settings.defaultPostExitCommand,
        { wrapper, pre, post ->
            services.settings.update {
                it.copy(
                    defaultWrapperCommand = wrapper,
                    defaultPreLaunchCommand = pre,
                    defaultPostExitCommand = post,
                )
            }
        },
    )
}

// --- Launch behaviour & Discord -----------------------------------------------------------------

@Composable
fun LaunchBehaviourSection(context: FeatureContext) {
    val services = context.services
    val settings by services.settings.state.collectAsState()
    // Evaluated once and kept for this composition, not re-checked on every recomposition.
    val traySupported = remember {
        // Fall back to "unsupported" if the tray check throws.
        runCatching { isTraySupported() }.getOrDefault(false)
    }

    // The whole card, including the close-after-launch switch, only appears while the tray beta is
    // enabled.
    if (rememberBeta(BetaFeature.TRAY)) {
        SettingsCard(title = SettingsExtrasStrings.launchBehaviour(), icon = Icons.Outlined.RocketLaunch) {
            Text(text = SettingsExtrasStrings.onGameStart(), style = MaterialTheme.typography.labelLarge)
            Column {
                val actions = listOf(
                    GameStartAction.KEEP_OPEN to SettingsExtrasStrings.keepOpen,
                    GameStartAction.MINIMIZE to SettingsExtrasStrings.minimize,
                    GameStartAction.HIDE_TO_TRAY to SettingsExtrasStrings.hideToTray,
                )
                for ((action, label) in actions) {
                    RadioRow(
                        selected = settings.onGameStart == action,
                        label = label(),
                        onClick = { services.settings.update { it.copy(onGameStart = action) } },
                    )
                }
                // Hide-to-tray stays selectable without tray support. This note is shown only
                // while that option is the chosen one.
                if (!traySupported && settings.onGameStart == GameStartAction.HIDE_TO_TRAY) {
                    Text(
                        text = SettingsExtrasStrings.noTray(),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            LabeledRow(SettingsExtrasStrings.closeAfterLaunch(), SettingsExtrasStrings.closeAfterLaunchHint()) {
                Switch(
                    checked = settings.closeAfterLaunch,
                    onCheckedChange = { v -> services.settings.update { it.copy(closeAfterLaunch = v) } },
                )
            }
        }
    }

    // Discord presence, behind its own beta toggle.
    if (rememberBeta(BetaFeature.DISCORD_PRESENCE)) {
        SettingsCard(title = SettingsExtrasStrings.discord(), icon = Icons.Outlined.Forum) {
            val available = services.discord.available
            LabeledRow(
                title = SettingsExtrasStrings.discordPresence(),
                hint = if (available) SettingsExtrasStrings.discordPresenceHint()
                else SettingsExtrasStrings.discordUnavailable(),
            ) {
                // Shown as off when presence is unavailable, even if the stored flag is true. The
                // stored flag itself is not changed.
                Switch(
                    checked = settings.discordPresence && available,
                    onCheckedChange = { v -> services.settings.update { it.copy(discordPresence = v) } },
                    enabled = available,
                )
            }
            // The server and idle switches only appear while presence is both available and
            // switched on.
            if (available && settings.discordPresence) {
                LabeledRow(SettingsExtrasStrings.discordServer(), SettingsExtrasStrings.discordServerHint()) {
                    Switch(
                        checked = settings.discordShowServer,
                        onCheckedChange = { v -> services.settings.update { it.copy(discordShowServer = v) } },
                    )
                }
                LabeledRow(SettingsExtrasStrings.discordIdle()) {
                    Switch(
                        checked = settings.discordShowIdle,
                        onCheckedChange = { v -> services.settings.update { it.copy(discordShowIdle = v) } },
                    )
                }
            }
            Spacer(Modifier.size(0.dp))
        }
    }
}
