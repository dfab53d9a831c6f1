/*
 * Builds the Compose UI for game profiles: a dialog for one instance with three tabs (save its
 * options as a named profile, apply a stored profile, copy options from another instance), plus a
 * settings section that lists profiles, deletes them and picks an auto-apply profile. Both entry
 * points get a GameProfiles object through GameProfiles.of(services) and observe its state flow.
 * The dialog's actions go through a local run helper that does the work on Dispatchers.IO and
 * reports the outcome through services.notifier. A revision counter, bumped after each action,
 * makes the dialog re-read which options and client settings exist.
 */
package com.allavel.launcher.features.gameprofiles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.components.CheckRow
import com.allavel.launcher.ui.components.IconNote
import com.allavel.launcher.ui.components.TooltipIconButton
import com.allavel.launcher.ui.shell.FeatureContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal val GameProfilesIcon: ImageVector = Icons.Outlined.Tune

/** Resultado de uno de los flujos en un mensaje informativo. */
internal fun ApplyResult.message(instanceName: String): UiText {
    // Both unknown and incompatible options count as skipped, so 2 unknown plus 1 incompatible
    // gives skipped = 3.
    val skipped = unknownToTarget.size + incompatible.size
    return when {
        // A created file takes priority: when createdFile is true the message reports only the
        // applied count, even if some options were skipped.
        createdFile ->
            UiText.of(GameProfilesStrings.createdFile, instanceName, applied)
        skipped > 0 ->
            UiText.of(GameProfilesStrings.appliedSkipped, instanceName, applied, skipped)
        else -> UiText.of(GameProfilesStrings.applied, instanceName, applied)
    }
}


/**
 * Diálogo con las tres pestañas: guardar, aplicar y copiar perfiles de la instancia.
 */
@Composable
internal fun GameProfilesDialog(
    context: FeatureContext,
    instance: Instance,
    onDismiss: () -> Unit,
) {
    val services = context.services
    // Remembered without keys, so the same GameProfiles object is used for the whole life of the
    // dialog.
    val profiles = remember { GameProfiles.of(services) }
    // Reading the flow through collectAsState recomposes the apply tab whenever the stored
    // profiles change.
    val file by profiles.state.collectAsState()
    val allInstances by services.instances.state.collectAsState()

    // Index 0 is the save tab and 1 is the apply tab; any other value falls to the copy tab in the
    // when below.
    var tab by remember { mutableIntStateOf(0) }
    // Se incrementa tras cada acción para recalcular las opciones disponibles.
    val revision = remember { mutableIntStateOf(0) }
    // Computed during composition, not on Dispatchers.IO, and only again when revision changes, so
    // option files changed elsewhere show up only after the next action in this dialog.
    val available = remember(revision.intValue) { profiles.available(instance.id) }
    val hasClient = remember(revision.intValue) { profiles.hasClientConfig(instance.id) }

    // Estado compartido de las pestañas.
    var categories by remember { mutableStateOf(OptionCategory.DEFAULT) }
    var includeClient by remember { mutableStateOf(true) }
    // Starts as the instance name and is cut to 64 characters on every edit.
    var name by remember { mutableStateOf(instance.name) }
    // Holds a profile id rather than the profile, so it stays valid across recompositions; it is
    // resolved against the current list further down.
    var selectedProfile by remember { mutableStateOf<String?>(null) }
    var source by remember { mutableStateOf<String?>(null) }
    // Disables every action button while a block is running, so a second action can't start before
    // the first one finishes.
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    /** Ejecuta [block] fuera del hilo de UI y notifica el resultado. */
    fun run(block: () -> UiText) {
        busy.value = true
        scope.launch {
            val result = runCatching { withContext(Dispatchers.IO) { block() } }
            result
                .onSuccess { services.notifier.info(it) }
                .onFailure { services.notifier.error(it.toUiText()) }
            busy.value = false
            // This bump invalidates available, hasClient and the copy tab's list of other
            // instances, so they reflect files the action just wrote.
            revision.intValue++
        }
    }

    // The confirm slot only closes the dialog; the save, apply and copy actions sit inside the
    // tabs.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(CommonStrings.close())
            }
        },
        title = {
            Text(GameProfilesStrings.dialogTitle(instance.name))
        },
        text = {
            // Altura acotada; el contenido se desplaza si no cabe.
            Column(
                modifier = Modifier
                    .widthIn(min = 420.dp, max = 560.dp)
                    .heightIn(max = 620.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                IconNote(Icons.Outlined.Info, GameProfilesStrings.hint())
                // Each label is a lazy string that is resolved with label() when the tab is drawn.
                PrimaryTabRow(selectedTabIndex = tab) {
                    listOf(
                        GameProfilesStrings.saveTab,
                        GameProfilesStrings.applyTab,
                        GameProfilesStrings.copyTab,
                    ).forEachIndexed { i, label ->
                        Tab(
                            selected = tab == i,
                            onClick = { tab = i },
                            text = { Text(label()) },
                        )
                    }
                }

                when (tab) {
                    // --- Guardar perfil --------------------------------------------
                    0 -> {
                        // With no options in any category there is nothing to capture, so the name
                        // field and save button are hidden.
                        if (available.isEmpty()) {
                            Text(
                                text = GameProfilesStrings.noOptions(instance.name),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        } else {
                            OutlinedTextField(
                                value = name,
                                onValueChange = { name = it.take(64) },
                                singleLine = true,
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text(GameProfilesStrings.profileName()) },
                            )
                            // Passing counts limits the checkboxes to categories that actually
                            // have options in this instance and shows how many each has.
                            CategoryChecks(
                                selected = categories,
                                counts = available,
                                onChange = { categories = it },
                            )
                            if (hasClient) {
                                CheckRow(
                                    checked = includeClient,
                                    onCheckedChange = { includeClient = it },
                                    label = GameProfilesStrings.includeClient(),
                                )
                            }
                            // Only a blank name or a running action disables saving; the set of
                            // checked categories is not checked here.
                            OutlinedButton(
                                enabled = !busy.value && name.isNotBlank(),
                                onClick = {
                                    run {
                                        // ANDing with hasClient keeps an includeClient value left
                                        // over from another tab from asking for client settings
                                        // this instance does not have.
                                        val p = profiles.capture(
                                            instanceId = instance.id,
                                            name = name,
                                            categories = categories,
                                            includeClientConfig = includeClient && hasClient,
                                        )
                                        // The message uses the name and option count of the
                                        // returned profile.
                                        UiText.of(GameProfilesStrings.saved, p.name, p.options.size)
                                    }
                                },
                            ) { Text(GameProfilesStrings.save()) }
                        }
                    }

                    // --- Aplicar perfil --------------------------------------------
                    1 -> {
                        // The loop below still runs on the empty list, and the apply button stays
                        // disabled because nothing can be chosen.
                        if (file.profiles.isEmpty()) {
                            Text(
                                text = GameProfilesStrings.noProfiles(),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        file.profiles.forEach { p ->
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                RadioButton(
                                    selected = selectedProfile == p.id,
                                    onClick = { selectedProfile = p.id },
                                )
                                ProfileText(p)
                            }
                        }
                        // Null when nothing is selected or when the selected id is no longer in
                        // the file, for example after a deletion; that null disables the apply
                        // button.
                        val chosen = file.profiles.firstOrNull { it.id == selectedProfile }
                        // The checkbox appears only for profiles that carry client settings, but
                        // apply always receives the current includeClient value, whether or not it
                        // is shown.
                        if (chosen?.allavelClientConfig != null) {
                            CheckRow(
                                checked = includeClient,
                                onCheckedChange = { includeClient = it },
                                label = GameProfilesStrings.includeClient(),
                            )
                        }
                        // The id is read when the button is clicked, so the block on the IO thread
                        // uses a fixed value instead of reading state later.
                        OutlinedButton(
                            enabled = !busy.value && chosen != null,
                            onClick = {
                                val id = chosen!!.id
                                run {
                                    profiles.apply(id, instance.id, includeClient)
                                        .message(instance.name)
                                }
                            },
                        ) { Text(GameProfilesStrings.apply()) }
                    }

                    // --- Copiar de otra -------------------------------------------
                    else -> {
                        // Recomputed when the instance list or revision changes; it calls
                        // available for every other instance during composition and keeps only
                        // those that have options.
                        val others = remember(allInstances, revision.intValue) {
                            allInstances.instances.filter {
                                it.id != instance.id && profiles.available(it.id).isNotEmpty()
                            }
                        }
                        if (others.isEmpty()) {
                            Text(
                                text = GameProfilesStrings.noOtherInstances(),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        } else {
                            Text(
                                text = GameProfilesStrings.sourceInstance(),
                                style = MaterialTheme.typography.labelLarge,
                            )
                            others.forEach { other ->
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    RadioButton(
                                        selected = source == other.id,
                                        onClick = { source = other.id },
                                    )
                                    // Each source is labelled with its name and Minecraft version
                                    // joined by a middle dot.
                                    Text(
                                        "${other.name} · ${other.minecraftVersion}",
                                        style = MaterialTheme.typography.bodyMedium,
                                    )
                                }
                            }
                            // Null counts means every category is offered, because the source may
                            // be any instance.
                            CategoryChecks(
                                selected = categories,
                                counts = null,
                                onChange = { categories = it },
                            )
                            // Not remembered, so it runs again for the selected source on each
                            // recomposition; the checkbox is hidden until a source that has client
                            // settings is chosen.
                            if (source?.let { profiles.hasClientConfig(it) } == true) {
                                CheckRow(
                                    checked = includeClient,
                                    onCheckedChange = { includeClient = it },
                                    label = GameProfilesStrings.includeClient(),
                                )
                            }
                            // Requires a chosen source; like the other tabs, the checked
                            // categories are not validated here.
                            OutlinedButton(
                                enabled = !busy.value && source != null,
                                onClick = {
                                    val from = source!!
                                    run {
                                        // The copy result goes through ApplyResult.message, so it
                                        // is reported in the same wording as applying a profile.
                                        profiles.copy(from, instance.id, categories, includeClient)
                                            .message(instance.name)
                                    }
                                },
                            ) { Text(GameProfilesStrings.copy()) }
                        }
                    }
                }
            }
        },
    )
}

/**
 * Checks de categoría. Si [counts] es no nulo (pestaña guardar) solo se
 * ofrecen las categorías con opciones **reales** en la instancia y se muestra su
 * cuenta; si es nulo (pestaña copiar) se ofrecen todas.
 */
@Composable
private fun CategoryChecks(
    selected: Set<OptionCategory>,
    counts: Map<OptionCategory, Int>?,
    onChange: (Set<OptionCategory>) -> Unit,
) {
    // Null counts gives count = null and every row is shown without a number. With counts, a
    // category missing from the map is skipped by return@forEach, and a present one shows its
    // number. For example, counts mapping one category to 12 shows only that row, labelled with
    // "(12)". A category stored with 0 would still show "(0)".
    OptionCategory.entries.forEach { c ->
        val count = counts?.get(c) ?: if (counts == null) null else return@forEach
        CheckRow(
            checked = c in selected,
            onCheckedChange = { on ->
                onChange(if (on) selected + c else selected - c)
            },
            label = buildString {
                // category(c) returns a lazy string, and the second call resolves it to text.
                append(GameProfilesStrings.category(c)())
                if (count != null) append(" (").append(count).append(')')
            },
        )
    }
}

/** Nombre + detalle de un perfil guardado (versión origen y si lleva ajustes del cliente). */
@Composable
private fun ProfileText(p: GameProfile) {
    // Used by both the apply tab and the settings list, so both show profiles the same way.
    Column {
        Text(p.name, style = MaterialTheme.typography.titleSmall)
        Text(
            text = buildString {
                append(
                    GameProfilesStrings.savedFrom(
                        p.options.size,
                        p.sourceMinecraftVersion,
                    ),
                )
                // The client-settings note is appended right after the savedFrom text, with no
                // separator added here.
                if (p.allavelClientConfig != null) append(GameProfilesStrings.withClient())
            },
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** Gestión y auto-aplicación: la sección de Ajustes de la función. */
@Composable
internal fun GameProfilesSettings(services: AppServices) {
    // Kept with remember and no keys, as in the dialog; the list below redraws from the observed
    // state.
    val profiles = remember { GameProfiles.of(services) }
    val file by profiles.state.collectAsState()
    val scope = rememberCoroutineScope()

    Text(
        text = GameProfilesStrings.manageHint(),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    if (file.profiles.isEmpty()) {
        Text(
            text = GameProfilesStrings.noProfiles(),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    file.profiles.forEach { p ->
        Surface(
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the text all remaining width, which keeps the delete button at
                // the end of the row.
                Column(modifier = Modifier.weight(1f)) { ProfileText(p) }
                TooltipIconButton(
                    imageVector = Icons.Outlined.DeleteOutline,
                    contentDescription = CommonStrings.delete(),
                    onClick = {
                        scope.launch {
                            // The deletion runs on Dispatchers.IO and only a failure is reported;
                            // no success notice is posted, and busy or revision is not used here.
                            runCatching { withContext(Dispatchers.IO) { profiles.delete(p.id) } }
                                .onFailure { services.notifier.error(it.toUiText()) }
                        }
                    },
                )
            }
        }
    }

    // The auto-apply choice is shown only when at least one profile exists.
    if (file.profiles.isNotEmpty()) {
        Text(
            text = GameProfilesStrings.autoApply(),
            style = MaterialTheme.typography.labelLarge,
        )
        Text(
            text = GameProfilesStrings.autoApplyHint(),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        (listOf<GameProfile?>(null) + file.profiles).forEach { p ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The list is prefixed with a null entry that stands for "off" and is selected
                // when autoApplyProfileId is null. If the stored id matches no profile, no button
                // is selected.
                RadioButton(
                    selected = file.autoApplyProfileId == p?.id,
                    onClick = { profiles.setAutoApply(p?.id) },
                )
                Spacer(Modifier.width(4.dp))
                Text(
                    text = p?.name ?: GameProfilesStrings.autoApplyOff(),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
