/*
 * Builds settings-screen fragments for appearance, game defaults and launch behaviour as Compose
 * UI. Each composable collects the settings state flow so that it recomposes on every change.
 * Every control writes back through services.settings.update with a copy of the current settings,
 * so the store is the only state the fragments share. The one exception is the custom-hex text,
 * which is kept locally until it parses. Background-image import and removal run in coroutines
 * from a remembered scope, while the dim, blur and Discord sub-options are composed only when
 * their parent setting allows them.
 */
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
import com.allavel.launcher.ui.window.TitleBarStrings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/* Appearance */

/** The Appearance add-ons: accent preset swatches + hex, and background image
 *  (with dim/blur). */
@Composable
internal fun ColumnScope.AppearanceExtras(context: FeatureContext) {
    val services = context.services
    val settings by services.settings.state.collectAsState()
    val scope = rememberCoroutineScope()

    // A null or unparseable stored accent falls back to the literal "#22C55E", so one value is
    // always available for comparing against the presets.
    val currentHex = AccentPalette.normalize(settings.accentColor) ?: "#22C55E"
    Text(SettingsExtrasStrings.accent(), style = MaterialTheme.typography.labelLarge)
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Presets are (key, hex) pairs. A swatch counts as selected only when its hex string
        // equals the normalized current colour exactly.
        AccentPalette.presets.forEach { (key, hex) ->
            val swatch = AccentPalette.parse(hex)!!
            val selected = currentHex == hex
            // If a preset key has no localized name, the hex string is used as the accessibility
            // label.
            val name = SettingsExtrasStrings.accentNames[key]?.invoke() ?: hex
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .background(swatch, CircleShape)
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
                                // A preset that isDefault reports as default is stored as null
                                // rather than as its hex, so the stored value stays null while the
                                // default is in use.
                                it.copy(
                                    accentColor = if (AccentPalette.isDefault(
                                            hex
                                        )
                                    ) null else hex,
                                )
                            }
                        },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The check mark's colour is chosen from the swatch's luminance, so it stays
                // visible on both light and dark accents.
                if (selected) {
                    Icon(
                        imageVector = Icons.Outlined.Check,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = if (luminanceIsLight(swatch)) Color.Black else Color.White,
                    )
                }
            }
        }
    }
    // This text is keyed on currentHex, so it resets whenever the accent changes, whether from a
    // swatch click or from a save in this field. It starts empty when the current colour is a
    // preset, so the field only ever shows custom colours.
    var hexText by remember(currentHex) {
        mutableStateOf(
            if (AccentPalette.presets.any {
                    it.second == currentHex
                }) "" else currentHex
        )
    }
    // A blank field counts as valid, so clearing the text shows no error. Any other text must
    // normalize to be valid.
    val hexValid = hexText.isBlank() || AccentPalette.normalize(hexText) != null
    // Each keystroke updates only the local text. Only input that normalizes is saved, so a
    // partial entry such as "#2" stays local. A successful save changes currentHex, which resets
    // the field to the normalized form.
    OutlinedTextField(
        value = hexText,
        onValueChange = { typed ->
            hexText = typed
            AccentPalette.normalize(typed)?.let { hex ->
                services.settings.update {
                    it.copy(
                        accentColor = if (AccentPalette.isDefault(
                                hex
                            )
                        ) null else hex,
                    )
                }
            }
        },
        label = { Text(SettingsExtrasStrings.customHex()) },
        singleLine = true,
        isError = !hexValid,
        supportingText = if (hexValid) null else {
            { Text(SettingsExtrasStrings.invalidHex()) }
        },
        textStyle = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
        modifier = Modifier.width(240.dp),
    )

    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    // The title is looked up during composition, and the click handler captures it.
    val pickTitle = SettingsExtrasStrings.pickTitle()
    // Imported images and removals both use the "backgrounds" folder under the app's root path.
    val backgroundsDir = services.paths.root.resolve("backgrounds")
    LabeledRow(
        SettingsExtrasStrings.background(),
        SettingsExtrasStrings.backgroundHint(),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (settings.backgroundImage != null) {
                // Removal clears the setting first, so the UI updates at once. The folder cleanup
                // then runs on the IO dispatcher.
                TextButton(onClick = {
                    services.settings.update { it.copy(backgroundImage = null) }
                    scope.launch(Dispatchers.IO) { clearBackground(backgroundsDir) }
                }) { Text(SettingsExtrasStrings.removeImage()) }
            }
            // If the picker returns null, the handler returns without starting an import.
            // Otherwise the chosen file is imported in the remembered coroutine scope.
            OutlinedButton(onClick = {
                val picked = FilePickers.openFile(
                    title = pickTitle,
                    extensions = setOf("png", "jpg", "jpeg", "webp", "gif", "bmp"),
                ) ?: return@OutlinedButton
                scope.launch { importBackground(picked, backgroundsDir, services) }
            }) { Text(SettingsExtrasStrings.chooseImage()) }
        }
    }
    // The dim and blur controls appear only while a background image is set.
    if (settings.backgroundImage != null) {
        Text(
            SettingsExtrasStrings.dim((settings.backgroundDim * 100).toInt()),
            style = MaterialTheme.typography.bodyMedium,
        )
        // The slider position is clamped to the 0.30 to 1 range, but the stored value is not. A
        // stored 0.1 draws the thumb at 0.30 while the label reads 10, until the slider is moved.
        Slider(
            value = settings.backgroundDim.coerceIn(0.30f, 1f),
            onValueChange = { v -> services.settings.update { it.copy(backgroundDim = v) } },
            valueRange = 0.30f..1f,
        )
        Text(
            SettingsExtrasStrings.blur(settings.backgroundBlur.toInt()),
            style = MaterialTheme.typography.bodyMedium,
        )
        // Blur runs from 0 to 40, and its label truncates the value: 12.7 shows as 12.
        Slider(
            value = settings.backgroundBlur.coerceIn(0f, 40f),
            onValueChange = { v -> services.settings.update { it.copy(backgroundBlur = v) } },
            valueRange = 0f..40f,
        )
    }
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    // Toggles the useSystemTitleBar setting in the store.
    LabeledRow(TitleBarStrings.useSystemTitleBar(), TitleBarStrings.useSystemTitleBarHint()) {
        Switch(
            checked = settings.useSystemTitleBar,
            onCheckedChange = { v -> services.settings.update { it.copy(useSystemTitleBar = v) } },
        )
    }
}

/** Weighted luminance; light accents get dark foreground. */
private fun luminanceIsLight(color: Color): Boolean {
    // Weighted sum of the 0 to 1 channels. White gives 1.0, so the icon is black. Pure green (0,
    // 1, 0) gives 0.587, which is not above 0.6, so the icon is white.
    val l = 0.299f * color.red + 0.587f * color.green + 0.114f * color.blue
    return l > 0.6f
}

/* Library */

/** Window + command defaults for games. */
@Composable
internal fun ColumnScope.GameDefaultsAdvanced(context: FeatureContext) {
    val services = context.services
    val settings by services.settings.state.collectAsState()
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    Text(SettingsExtrasStrings.gameWindowDefault(), style = MaterialTheme.typography.labelLarge)
    Text(
        SettingsExtrasStrings.gameWindowDefaultHint(),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // Fullscreen takes precedence over any stored size. CUSTOM needs both dimensions, so width
    // 1280 with a null height yields DEFAULT.
    WindowModeEditor(
        choice = when {
            settings.defaultFullscreen -> WindowChoice.FULLSCREEN
            settings.defaultGameWidth != null && settings.defaultGameHeight != null ->
                WindowChoice.CUSTOM

            else -> WindowChoice.DEFAULT
        },
        width = settings.defaultGameWidth,
        height = settings.defaultGameHeight,
        label = AdvancedLaunchStrings.windowGameDefault(),
        onApply = { choice, width, height ->
            services.settings.update {
                // All three fields are written together so the stored values match the choice. Any
                // choice other than CUSTOM nulls both sizes, and only FULLSCREEN sets the flag.
                it.copy(
                    defaultFullscreen = choice == WindowChoice.FULLSCREEN,
                    defaultGameWidth = if (choice == WindowChoice.CUSTOM) width else null,
                    defaultGameHeight = if (choice == WindowChoice.CUSTOM) height else null,
                )
            }
        },
    )
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    Text(AdvancedLaunchStrings.commands(), style = MaterialTheme.typography.labelLarge)
    // The wrapper, pre-launch and post-exit commands are passed in from the stored defaults.
    LaunchCommandFields(
        wrapperCommand = settings.defaultWrapperCommand,
        preLaunchCommand = settings.defaultPreLaunchCommand,
        postExitCommand = settings.defaultPostExitCommand,
        onChange = { wrapper, pre, post ->
            services.settings.update {
                // Each change rewrites all three commands in one update, so no command is saved
                // alone.
                it.copy(
                    defaultWrapperCommand = wrapper,
                    defaultPreLaunchCommand = pre,
                    defaultPostExitCommand = post,
                )
            }
        },
    )
}

/**
 * "Game launching": what the shell does when you hit Play, plus the
 * Discord presence options.
 */
@Composable
internal fun LaunchBehaviourSection(context: FeatureContext) {
    // Reads the services and the current settings that both beta cards below use.
    val services = context.services
    val settings by services.settings.state.collectAsState()
    // Captured once; any failure while probing counts as unsupported.
    val traySupported = remember { runCatching { isTraySupported }.getOrDefault(false) }

    // Both groups are beta features, hidden until opted in.
    if (rememberBeta(BetaFeature.TRAY)) {
        SettingsCard(
            SettingsExtrasStrings.launchBehaviour(),
            Icons.Outlined.RocketLaunch
        ) {
            Text(
                SettingsExtrasStrings.onGameStart(),
                style = MaterialTheme.typography.labelLarge
            )
            Column {
                // Each option pairs a GameStartAction with a string lookup. The lookup is invoked
                // when its row is composed.
                for ((value, label) in listOf(
                    GameStartAction.KEEP_OPEN to SettingsExtrasStrings.keepOpen,
                    GameStartAction.MINIMIZE to SettingsExtrasStrings.minimize,
                    GameStartAction.HIDE_TO_TRAY to SettingsExtrasStrings.hideToTray,
                )) {
                    RadioRow(
                        selected = settings.onGameStart == value,
                        label = label()
                    ) {
                        // Picking a row stores that action directly, and the radio selection
                        // follows the next settings emission.
                        services.settings.update { it.copy(onGameStart = value) }
                    }
                }
                // HIDE_TO_TRAY can still be selected when no tray is detected. In that case this
                // note is the only feedback.
                if (!traySupported && settings.onGameStart == GameStartAction.HIDE_TO_TRAY) {
                    Text(
                        SettingsExtrasStrings.noTray(),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            LabeledRow(
                SettingsExtrasStrings.closeAfterLaunch(),
                SettingsExtrasStrings.closeAfterLaunchHint(),
            ) {
                Switch(
                    checked = settings.closeAfterLaunch,
                    onCheckedChange = { v -> services.settings.update { it.copy(closeAfterLaunch = v) } },
                )
            }
        }
    }

    if (rememberBeta(BetaFeature.DISCORD_PRESENCE)) {
        SettingsCard(SettingsExtrasStrings.discord(), Icons.Outlined.Forum) {
            // Availability is read from the discord service each time this card recomposes.
            val rpcAvailable = services.discord.available
            // Shown off and disabled when presence is unavailable, with the
            // reason as the hint.
            LabeledRow(
                SettingsExtrasStrings.discordPresence(),
                if (rpcAvailable) SettingsExtrasStrings.discordPresenceHint()
                else SettingsExtrasStrings.discordUnavailable(),
            ) {
                // The checked state combines the stored flag with availability, so a stored true
                // shows as off while presence is unavailable. The stored flag itself is left
                // unchanged.
                Switch(
                    checked = settings.discordPresence && rpcAvailable,
                    enabled = rpcAvailable,
                    onCheckedChange = { v -> services.settings.update { it.copy(discordPresence = v) } },
                )
            }
            // The server and idle options appear only while presence is both available and
            // enabled.
            if (rpcAvailable && settings.discordPresence) {
                LabeledRow(
                    SettingsExtrasStrings.discordServer(),
                    SettingsExtrasStrings.discordServerHint()
                ) {
                    Switch(
                        checked = settings.discordShowServer,
                        onCheckedChange = { v -> services.settings.update { it.copy(discordShowServer = v) } },
                    )
                }
                // Unlike the rows above, this row passes null as its hint.
                LabeledRow(SettingsExtrasStrings.discordIdle(), null) {
                    Switch(
                        checked = settings.discordShowIdle,
                        onCheckedChange = { v -> services.settings.update { it.copy(discordShowIdle = v) } },
                    )
                }
            }
            // Adds a zero-size spacer as the card's last child.
            Spacer(Modifier.size(0.dp))
        }
    }
}
