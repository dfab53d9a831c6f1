/*
 * Compose UI for an instance's mod sets and its lite mode, each hidden unless its beta flag is on.
 * ModSetsButton loads the instance's sets file on IO through produceState, keyed on the instance
 * id and the latest modSets.changes value, so a new change value reloads the menu. Menu items and
 * dialog confirmations hand their blocking calls to launchIo, which runs them on IO and turns the
 * returned text into an info notification, or any exception into an error notification.
 * LiteModeSection loads the current lite state and, only while the mode is off, a preview plan.
 * Its switch sets a shared busy flag before handing the toggle to applyLiteMode.
 */
package com.allavel.launcher.features.modsets

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.allavel.launcher.i18n.invoke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.ConfirmDialog
import com.allavel.launcher.ui.components.DropdownMenu
import com.allavel.launcher.ui.components.TextFieldDialog
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
private fun saveNewText() = Text(ModSetStrings.saveNew())

/**
 * Renders the save icon with a null content description, so accessibility services treat it as
 * decorative.
 */
@Composable
private fun saveIcon() =
    Icon(Icons.Outlined.Save, contentDescription = null)

@Composable
private fun saveIconSecond() =
    Icon(Icons.Outlined.Save, contentDescription = null)

@Composable
private fun editIcon() = Icon(Icons.Outlined.Edit, contentDescription = null)

@Composable
private fun deleteIcon() = Icon(Icons.Outlined.DeleteOutline, contentDescription = null)

/**
 * Кнопка с выпадающим списком наборов модов. Пункты применяют набор; для активного
 * набора доступны Обновить (пересохранить текущим состоянием), Переименовать и Удалить.
 */
@Composable
fun ModSetsButton(
    context: FeatureContext,
    instance: Instance,
) {
    // Кнопка за бета-флагом MOD_SETS: пока флаг выключен, функция полностью скрыта.
    if (!rememberBeta(BetaFeature.MOD_SETS)) return
    val services = context.services
    val modSets = services.modSets
    // Each new value from modSets.changes recomposes this function and becomes a key of the
    // produceState below, which forces a reload of the sets file.
    val modSetsRevision by modSets.changes.collectAsState()
    val scope = rememberCoroutineScope()
    var showMenu by remember { mutableStateOf(false) }
    var showSave by remember { mutableStateOf(false) }
    // Holds the name of the set being renamed, or null while the dialog is closed. The name is
    // captured at click time, so the dialog keeps the old name even if the active set changes
    // meanwhile.
    var showRename by remember { mutableStateOf<String?>(null) }
    var showDelete by remember { mutableStateOf<String?>(null) }
    // Shows an empty ModSetsFile until the first load finishes. When instance.id or the revision
    // changes, produceState cancels the running load and starts a new one.
    val modSetsFile by produceState(ModSetsFile(), instance.id, modSetsRevision) {
        value = withContext(Dispatchers.IO) { loadModSetsFile(modSets, instance) }
    }
    val active = modSetsFile.active
    // Null when no set is active or when find yields nothing for the active name. In both cases
    // the button shows the generic label and no active-set actions appear.
    val activeSet = active?.let { modSetsFile.find(it) }

    Box(contentAlignment = Alignment.TopStart) {
        OutlinedButton(onClick = { showMenu = true }) {
            Icon(Icons.Outlined.Layers, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            // Uses buttonActive with the set's name when an active set was found, otherwise falls
            // back to the plain button text.
            Text(
                text = activeSet?.let { ModSetStrings.buttonActive(it.name) } ?: ModSetStrings.button(),
                maxLines = 1,
            )
            Icon(Icons.Outlined.ArrowDropDown, contentDescription = null)
        }
        DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
            if (modSetsFile.sets.isEmpty()) {
                Text(
                    ModSetStrings.noSets(),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp).width(280.dp),
                )
            }
            // Sorting by name gives the menu a stable order no matter how sets are stored in the
            // file.
            for (set in modSetsFile.sets.sortedBy { it.name }) {
                DropdownMenuItem(
                    text = { Text(set.name) },
                    leadingIcon = {
                        if (set.name == activeSet?.name) {
                            // The active set is matched by name, so this check mark sits next to
                            // the entry whose name equals activeSet's.
                            Icon(Icons.Outlined.Check, contentDescription = null)
                        } else {
                            // A 24dp spacer matches the default Material icon size, so names of
                            // inactive sets line up with the checked one.
                            Spacer(Modifier.size(24.dp))
                        }
                    },
                    onClick = {
                        showMenu = false
                        launchIo(scope, services) {
                            val r = modSets.apply(instance.id, set.name)
                            // The message is chosen by the unknown count. For example, enabled 3,
                            // disabled 2, unknown 1 gives appliedNew with four arguments, while
                            // unknown 0 gives applied with three.
                            if (r.unknown > 0) {
                                UiText.of(ModSetStrings.appliedNew, set.name, r.enabled, r.disabled, r.unknown)
                            } else {
                                UiText.of(ModSetStrings.applied, set.name, r.enabled, r.disabled)
                            }
                        }
                    },
                )
            }
            // Drawn even when there are no sets, separating the empty-list hint from the save
            // action.
            HorizontalDivider()
            DropdownMenuItem(
                text = { Text(ModSetStrings.saveNew()) },
                leadingIcon = { Icon(Icons.Outlined.Save, contentDescription = null) },
                onClick = {
                    showMenu = false
                    showSave = true
                },
            )
            if (activeSet != null) {
                // Copied into a local val so the click lambdas capture a non-null set that is
                // fixed at composition time.
                val current = activeSet
                DropdownMenuItem(
                    text = { Text(ModSetStrings.updateActive(current.name)) },
                    leadingIcon = { Icon(Icons.Outlined.Refresh, contentDescription = null) },
                    onClick = {
                        showMenu = false
                        launchIo(scope, services) {
                            // Saves under the active set's existing name, so the set is
                            // re-recorded from the instance's current state. The notification
                            // reports how many mods the saved set enables.
                            val saved = modSets.save(instance.id, current.name)
                            UiText.of(ModSetStrings.saved, saved.name, saved.enabled.size)
                        }
                    },
                )
                DropdownMenuItem(
                    text = { Text(ModSetStrings.renameActive(current.name)) },
                    leadingIcon = { Icon(Icons.Outlined.Edit, contentDescription = null) },
                    onClick = {
                        showMenu = false
                        showRename = current.name
                    },
                )
                DropdownMenuItem(
                    text = { Text(ModSetStrings.deleteActive(current.name)) },
                    leadingIcon = { Icon(Icons.Outlined.Delete, contentDescription = null) },
                    onClick = {
                        showMenu = false
                        showDelete = current.name
                    },
                )
            }
        }
    }

    // The dialog stays composed while showSave is true. Only onDismiss resets the flag here.
    if (showSave) {
        TextFieldDialog(
            title = ModSetStrings.newTitle(),
            label = ModSetStrings.nameLabel(),
            initial = "",
            confirmText = CommonStrings.save(),
            onDismiss = { showSave = false },
            onConfirm = { name ->
                launchIo(scope, services) {
                    // The typed name is passed to save unchanged. The message uses saved.name, the
                    // name that save returned.
                    val saved = modSets.save(instance.id, name)
                    UiText.of(ModSetStrings.saved, saved.name, saved.enabled.size)
                }
            },
        )
    }
    showRename?.let { oldName ->
        TextFieldDialog(
            title = ModSetStrings.renameTitle(),
            label = ModSetStrings.nameLabel(),
            initial = oldName,
            confirmText = CommonStrings.rename(),
            onDismiss = { showRename = null },
            onConfirm = { newName ->
                launchIo(scope, services) {
                    modSets.rename(instance.id, oldName, newName)
                    // Returning null tells launchIo to post no info notification. Only failures
                    // are reported for renames.
                    null
                }
            },
        )
    }
    showDelete?.let { name ->
        ConfirmDialog(
            title = ModSetStrings.deleteTitle(name),
            body = ModSetStrings.deleteBody(),
            confirmText = CommonStrings.delete(),
            destructive = true,
            onDismiss = { showDelete = null },
            onConfirm = {
                launchIo(scope, services) {
                    // Deletes by the name captured when the menu item was clicked, not by whatever
                    // is active at confirm time.
                    modSets.delete(instance.id, name)
                    null
                }
            },
        )
    }
}

/**
 * Тумблер лёгкого режима: показывает текущее состояние, план отключаемых модов
 * и моды, оставленные из-за зависимостей. Тумблер за бета-флагом LITE_MODE.
 */
@Composable
fun LiteModeSection(
    context: FeatureContext,
    instance: Instance,
) {
    // With LITE_MODE off, nothing is composed and no state is loaded.
    if (!rememberBeta(BetaFeature.LITE_MODE)) return
    val services = context.services
    val liteMode = services.liteMode
    val liteModeRevision by liteMode.changes.collectAsState()
    val scope = rememberCoroutineScope()
    // Kept as a MutableState object rather than a delegated var, so the same holder can be passed
    // into applyLiteMode.
    val busy = remember { mutableStateOf(false) }
    // Текущее состояние грузим на IO, заново при смене сборки или ревизии.
    val liteState by produceState(LiteModeState(), instance.id, liteModeRevision) {
        value = withContext(Dispatchers.IO) { loadLiteModeState(liteMode, instance) }
    }
    // План считаем только при выключенном режиме; пересчёт при смене сборки, ревизии или on-состояния.
    val plan by produceState<LitePlan?>(null, instance.id, liteModeRevision, liteState.on) {
        // While the mode is on, the plan is null and no preview is computed. A preview that fails
        // also yields null, so the plan text and the kept list disappear.
        value = if (liteState.on) null else withContext(Dispatchers.IO) { loadLitePlan(liteMode, instance) }
    }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Speed, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(ModSetStrings.liteTitle(), style = MaterialTheme.typography.titleSmall)
                Text(ModSetStrings.liteBody(), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Spacer(Modifier.width(12.dp))
            com.allavel.launcher.ui.components.Switch(
                checked = liteState.on,
                enabled = !busy.value,
                onCheckedChange = { newOn ->
                    busy.value = true
                    scope.launch {
                        // Runs in the composition's scope and receives the busy holder set just
                        // before the launch.
                        applyLiteMode(services, newOn, liteMode, instance, busy)
                    }
                },
                contentDescription = ModSetStrings.liteTitle(),
            )
        }
        when {
            // In the on state, shows the number of disabled mods and the number of options
            // recorded in the state.
            liteState.on -> Text(ModSetStrings.liteOn(liteState.disabledMods.size, liteState.options.size), style = MaterialTheme.typography.bodySmall)
            plan != null -> {
                // Reads the delegated plan once into a local, because a delegated property cannot
                // be smart-cast after the null check.
                val p = plan!!
                if (p.toDisable.isEmpty() && p.options.isEmpty()) {
                    Text(ModSetStrings.liteNothing(), style = MaterialTheme.typography.bodySmall)
                } else {
                    // Names are joined with the default ", " separator. When nothing is to be
                    // disabled but options change, the list becomes "-". For example, toDisable
                    // empty and options 2 gives liteWill(0, "-", 2).
                    val names = p.toDisable.joinToString { it.file.displayName }.ifEmpty { "-" }
                    Text(ModSetStrings.liteWill(p.toDisable.size, names, p.options.size), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        // Keeps only plan mods with a neededBy value. takeIf turns an empty result into null, so
        // the line is shown only when at least one mod is kept, and never while plan is null.
        val kept = plan?.mods?.filter { it.neededBy != null }?.takeIf { it.isNotEmpty() }
        if (kept != null) {
            // Each entry is formatted as displayName followed by the neededBy value in
            // parentheses, all joined with ", ".
            val keptList = kept.joinToString { "${it.file.displayName} (${it.neededBy})" }
            Text(ModSetStrings.liteKept(keptList), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

// Выполняет block на IO и показывает его результат уведомлением; ошибки уходят в notifier.error.
private fun launchIo(
    scope: CoroutineScope,
    services: AppServices,
    block: () -> UiText?,
) {
    // Launched in the caller's composition scope, so the work is cancelled if the composable
    // leaves composition.
    scope.launch {
        try {
            // block runs on the IO dispatcher. A null result means the action wants no info
            // notification.
            val message = withContext(Dispatchers.IO) { block() }
            if (message != null) services.notifier.info(message)
        } catch (e: Exception) {
            // Any Exception thrown by block is converted with toUiText and shown through the error
            // channel instead of propagating.
            services.notifier.error(e.toUiText())
        }
    }
}

/** Reads the instance's current ModSets file. */
private fun loadModSetsFile(sets: ModSets, instance: Instance): ModSetsFile = sets.read(instance.id)

/** The current Lite-mode plan, or null when computing it fails. */
private fun loadLitePlan(lite: LiteMode, instance: Instance) = runCatching { lite.preview(instance.id) }.getOrNull()

/**
 * Reads the lite state synchronously. The caller runs it on Dispatchers.IO, and unlike
 * loadLitePlan it does not catch failures.
 */
private fun loadLiteModeState(lite: LiteMode, instance: Instance) = lite.state(instance.id)

/**
 * Runs block directly on the calling thread and returns its text, with no dispatcher switch or
 * error handling.
 */
private fun modSetsIo(block: () -> UiText): UiText = block()
