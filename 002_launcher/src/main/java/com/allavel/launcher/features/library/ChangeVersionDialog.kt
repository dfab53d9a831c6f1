package com.allavel.launcher.features.library

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.AccentButton
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.launch

/**
 * Changes an instance's Minecraft version and loader, starting from the current ones. A restore
 * point is taken first ([changeVersionCheckpoint]).
 */
@Composable
fun ChangeVersionDialog(context: FeatureContext, instance: Instance, onDismiss: () -> Unit) {
    val services = context.services
    val state = rememberVersionPickerState(services, instance.minecraftVersion, instance.loader, instance.loaderVersion)
    // Apply only for a complete selection that differs from what the instance has now.
    val changed = state.minecraftVersion != instance.minecraftVersion || state.loader != instance.loader ||
        state.loaderVersion != instance.loaderVersion
    LargeDialog(
        title = LibraryStrings.changeVersionTitle(),
        onDismiss = onDismiss,
        actions = {
            TextButton(onClick = onDismiss) { Text(CommonStrings.cancel()) }
            Spacer(Modifier.width(8.dp))
            AccentButton(
                text = LibraryStrings.apply(),
                enabled = state.isComplete() && changed,
                onClick = {
                    val mc = state.minecraftVersion ?: return@AccentButton
                    val loader = state.loader
                    val loaderVersion = state.loaderVersion.takeIf { loader != com.allavel.launcher.game.loaders.LoaderType.VANILLA }
                    // The app scope, not the dialog's: the dialog closes right away.
                    services.scope.launch {
                        runCatching { changeVersionCheckpoint(services, instance, mc, loader, loaderVersion) }
                            .onFailure { services.notifier.error(it.toUiText()) }
                    }
                    onDismiss()
                },
            )
        },
    ) {
        Text(
            LibraryStrings.changeVersionNote(),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.width(12.dp))
        VersionPicker(state, Modifier.fillMaxWidth())
    }
}
