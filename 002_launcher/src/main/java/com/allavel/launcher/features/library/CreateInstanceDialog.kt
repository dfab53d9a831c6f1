package com.allavel.launcher.features.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import com.allavel.launcher.ui.components.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.instancetools.InstanceTemplate
import com.allavel.launcher.features.instancetools.TemplateSelector
import com.allavel.launcher.features.instancetools.instanceTools
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.Tr
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.NewInstance
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * Private, so these strings are visible only inside this file.
 */
private object CreateStrings {
    /** Prompt shown while no version has been picked. */
    val pickVersion = Tr(
        en = "Pick a version to continue",
        es = "Elige una versión para continuar",
    )
    val name = Tr("Name", "Nombre")
}

/**
 * Enter or numpad Enter in the name field runs [create] when creation is
 * allowed. Only the key-down event is handled, so one press creates once.
 */
private class CreateInstanceDialogEnterKey(
    private val canCreate: Boolean,
    private val create: () -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        if (e.type != KeyEventType.KeyDown) return false
        if (e.key != Key.Enter && e.key != Key.NumPadEnter) return false
        // While creation is blocked, Enter is returned unconsumed so other key handlers still
        // receive it rather than it being swallowed.
        if (!canCreate) return false
        create()
        return true
    }
}

/**
 * "New instance": a name, a template or the Minecraft version and the mod loader with its build. Creating adds
 * the instance to the library and opens its page.
 */
@Composable
fun CreateInstanceDialog(context: FeatureContext, onDismiss: () -> Unit) {
    val services = context.services
    val state = rememberVersionPickerState(services)
    var name by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<UiText?>(null) }
    // A chosen template brings its own version and loader, so the picker is not needed then.
    var template by remember { mutableStateOf<InstanceTemplate?>(null) }
    val canCreate = template != null || state.isComplete()
    val create = {
        // A blank name falls back to the Minecraft version (InstanceManager.create), or to the
        // template's name.
        runCatching {
            template?.let { services.instanceTools.templates.startCreate(it.id, name, null) } ?: services.instances.create(
                NewInstance(
                    name = name,
                    minecraftVersion = state.minecraftVersion!!,
                    loader = state.loader,
                    loaderVersion = state.loaderVersion.takeIf { state.loader != com.allavel.launcher.game.loaders.LoaderType.VANILLA },
                ),
            )
        }.onSuccess {
            onDismiss()
            context.navigator.push(InstanceDestination(it.id))
        }.onFailure { error = it.toUiText() }
        Unit
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(LibraryStrings.createTitle()) },
        text = {
            Column(Modifier.widthIn(min = 480.dp).height(620.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text(CreateStrings.name()) },
                    placeholder = { state.minecraftVersion?.let { Text(it) } },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                        .onPreviewKeyEvent(CreateInstanceDialogEnterKey(canCreate, create)),
                )
                if (rememberBeta(BetaFeature.INSTANCE_TEMPLATES)) {
                    TemplateSelector(context, template?.id) { template = it }
                }
                if (template == null) VersionPicker(state, Modifier.fillMaxWidth(), listHeight = 160.dp)
                if (template == null && state.minecraftVersion == null) {
                    Text(
                        CreateStrings.pickVersion(),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                error?.let {
                    Text(it.text(), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = create, enabled = canCreate) { Text(CommonStrings.create()) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(CommonStrings.cancel()) }
        },
    )
}
