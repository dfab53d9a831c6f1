/*
 * Tracks which per-instance dialog is open, shows it, and builds the menu entries that open such
 * dialogs. InstanceDialogs holds one nullable dialog value in Compose state.
 * InstanceDialogMenuItems calls show with a dialog built from the instance. InstanceDialogHost
 * reads current and composes the matching dialog, giving each dialog a callback that clears the
 * holder. Three simple dialogs (icon, folder, tags) are defined here, and the rest come from their
 * feature packages. Only one dialog can be open at a time, because showing another replaces the
 * stored value.
 */
package com.allavel.launcher.features.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.platform.FilePickers
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.features.discover.content.ChangeVersionStrings
import com.allavel.launcher.features.gameprofiles.GameProfilesDialog
import com.allavel.launcher.features.gameprofiles.GameProfilesStrings
import com.allavel.launcher.features.hosting.worldserver.WorldServerDialog
import com.allavel.launcher.features.hosting.worldserver.WorldServerStrings
import com.allavel.launcher.features.instancedata.InstanceDataDialog
import com.allavel.launcher.features.instancedata.InstanceDataMenuItems
import com.allavel.launcher.features.instancetools.DuplicateInstanceDialog
import com.allavel.launcher.features.instancetools.InstanceToolsStrings
import com.allavel.launcher.features.instancetools.SaveTemplateDialog
import com.allavel.launcher.features.modpacks.export.ExportInstanceDialog
import com.allavel.launcher.features.modpacks.export.ExportStrings
import com.allavel.launcher.features.modtools.ModToolsStrings
import com.allavel.launcher.features.modtools.boost.BoostDialog
import com.allavel.launcher.features.packauthor.PackAuthorStrings
import com.allavel.launcher.features.packauthor.PackSourceDialog
import com.allavel.launcher.features.serverpacks.ServerPackDialog
import com.allavel.launcher.features.serverpacks.ServerPackStrings
import com.allavel.launcher.features.sharedfolders.SharedFoldersDialog
import com.allavel.launcher.features.sharedfolders.SharedStrings
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.InstanceIcons
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.components.CheckRow
import com.allavel.launcher.ui.components.ConfirmDialog
import com.allavel.launcher.ui.components.RadioRow
import com.allavel.launcher.ui.components.TextFieldDialog
import com.allavel.launcher.ui.icons.AllavelIcons
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.launch

/** Which instance dialog is open, held in a single piece of state. */
@Stable
internal class InstanceDialogs {
  /** The open dialog, if any. */
  private val currentState = mutableStateOf<InstanceDialog?>(null)
  /**
   * Reads and writes go through the mutableStateOf holder, so any composable that reads current
   * recomposes when show or dismiss changes it.
   */
  var current: InstanceDialog?
    get() = currentState.value
    set(value) { currentState.value = value }

  /**
   * Replaces whatever dialog was open; dialogs never stack, so opening Export while Rename is up
   * closes Rename.
   */
  fun show(dialog: InstanceDialog) {
    current = dialog
  }

  /**
   * With current null, InstanceDialogHost returns early and composes nothing.
   */
  fun dismiss() {
    current = null
  }

}

/**
 * The open dialog of [dialogs], if any: one branch per [InstanceDialog], each the dialog of its
 * feature; closing it clears the holder.
 */
@Composable
internal fun InstanceDialogHost(context: FeatureContext, dialogs: InstanceDialogs) {
    val services = context.services
    // The same lambda is handed to every branch as its close callback, so closing any dialog
    // clears the shared holder.
    val dismiss = { dialogs.dismiss() }
    // The elvis return leaves the composable when no dialog is open; otherwise d is smart-cast in
    // each branch to reach its instance and, for DataTool, its tool.
    when (val d = dialogs.current ?: return) {
        is InstanceDialog.Rename -> TextFieldDialog(
            title = LibraryStrings.renameInstance(),
            label = CommonStrings.name(),
            initial = d.instance.name,
            confirmLabel = CommonStrings.rename(),
            onConfirm = { services.instances.rename(d.instance.id, it) },
            onDismiss = dismiss,
        )
        is InstanceDialog.Delete -> ConfirmDialog(
            title = LibraryStrings.deleteTitle(),
            body = LibraryStrings.deleteBody(d.instance.name),
            confirmLabel = CommonStrings.delete(),
            destructive = true,
            // On the services' scope: the dialog leaves the composition as soon as it is confirmed.
            onConfirm = { services.scope.launch { deleteInstance(services, d) {} } },
            onDismiss = dismiss,
        )
        is InstanceDialog.Icon -> InstanceIconDialog(context, d.instance, dismiss)
        is InstanceDialog.Move -> MoveToFolderDialog(context, d.instance, dismiss)
        is InstanceDialog.ChangeVersion -> ChangeVersionDialog(context, d.instance, dismiss)
        is InstanceDialog.Shortcut -> CreateShortcutDialog(context, d.instance, dismiss)
        is InstanceDialog.Boost -> BoostDialog(context, d.instance, dismiss)
        is InstanceDialog.Export -> ExportInstanceDialog(context, d.instance, dismiss)
        is InstanceDialog.ServerPack -> ServerPackDialog(context, d.instance, dismiss)
        is InstanceDialog.PushToCloud -> WorldServerDialog(context, d.instance, null, null, dismiss)
        is InstanceDialog.PackSource -> PackSourceDialog(context, d.instance, dismiss)
        is InstanceDialog.SharedFolders -> SharedFoldersDialog(context, d.instance, dismiss)
        is InstanceDialog.GameSettings -> GameProfilesDialog(context, d.instance, dismiss)
        is InstanceDialog.Duplicate -> DuplicateInstanceDialog(context, d.instance, dismiss)
        is InstanceDialog.SaveTemplate -> SaveTemplateDialog(context, d.instance, dismiss)
        is InstanceDialog.Tags -> InstanceTagsDialog(context, d.instance, dismiss)
        is InstanceDialog.DataTool -> InstanceDataDialog(context, d.instance, d.tool, dismiss)
    }
}

/**
 * The entries of an instance's menu that open one of its dialogs, each behind its feature's beta;
 * the instance page's menu and the library card's menu both list them, [more] just before Delete.
 */
@Composable
internal fun InstanceDialogMenuItems(
    context: FeatureContext,
    instance: Instance,
    dialogs: InstanceDialogs,
    onDismiss: () -> Unit,
    more: @Composable () -> Unit = {},
) {
    // Collected as state so that turning a beta feature on or off recomposes the menu, adding or
    // removing the gated entries.
    val settings by context.services.settings.state.collectAsState()
    @Composable
    fun item(label: String, feature: BetaFeature? = null, dialog: (Instance) -> InstanceDialog) {
        // Entries passed without a feature are always listed; gated ones are skipped while their
        // feature is disabled.
        if (feature != null && !settings.isEnabled(feature)) return
        // The menu is closed first, then the holder gets the dialog built from the constructor
        // reference. For example, InstanceDialog::Rename applied to instance yields
        // Rename(instance).
        DropdownMenuItem(text = { Text(label) }, onClick = { onDismiss(); dialogs.show(dialog(instance)) })
    }
    // The order of these calls is the order of the menu. Rename, icon, change version and Delete
    // are never gated.
    item(CommonStrings.rename(), dialog = InstanceDialog::Rename)
    item(LibraryStrings.changeIcon(), dialog = InstanceDialog::Icon)
    item(LibraryStrings.moveToFolder(), BetaFeature.LIBRARY_ORGANISE, InstanceDialog::Move)
    item(OrganiseStrings.tagsMenu(), BetaFeature.LIBRARY_ORGANISE, InstanceDialog::Tags)
    item(ChangeVersionStrings.menuItem(), dialog = InstanceDialog::ChangeVersion)
    item(InstanceToolsStrings.duplicateAction(), BetaFeature.DUPLICATE_INSTANCE, InstanceDialog::Duplicate)
    item(InstanceToolsStrings.saveAsTemplate(), BetaFeature.INSTANCE_TEMPLATES, InstanceDialog::SaveTemplate)
    item(ShortcutStrings.create(), BetaFeature.DESKTOP_SHORTCUTS, InstanceDialog::Shortcut)
    item(ModToolsStrings.boostMenu(), BetaFeature.PERFORMANCE_BOOST, InstanceDialog::Boost)
    item(ExportStrings.menuItem(), BetaFeature.INSTANCE_EXPORT, InstanceDialog::Export)
    item(GameProfilesStrings.menuItem(), BetaFeature.GAME_PROFILES, InstanceDialog::GameSettings)
    item(SharedStrings.menuItem(), BetaFeature.SHARED_FOLDERS, InstanceDialog::SharedFolders)
    item(ServerPackStrings.menuItem(), BetaFeature.SERVER_PACKS, InstanceDialog::ServerPack)
    // Pack source shares the SERVER_PACKS gate with server packs, so the two entries appear or
    // vanish together.
    item(PackAuthorStrings.menuItem(), BetaFeature.SERVER_PACKS, InstanceDialog::PackSource)
    item(WorldServerStrings.pushAction(), BetaFeature.CLOUD_PUSH, InstanceDialog::PushToCloud)
    // The data tool entries come from their own package; each passes back a tool, which is wrapped
    // with this instance into a DataTool dialog.
    InstanceDataMenuItems(onDismiss = onDismiss, show = { dialogs.show(InstanceDialog.DataTool(instance, it)) })
    // Caller-supplied entries land after the data tools and before Delete, which stays the last
    // entry.
    more()
    item(CommonStrings.delete(), dialog = InstanceDialog::Delete)
}

/** The preset icons and a custom PNG; picking one sets it and closes. */
@Composable
private fun InstanceIconDialog(context: FeatureContext, instance: Instance, onDismiss: () -> Unit) {
    val services = context.services
    // Resolved during composition and captured by the click handler below, which hands it to the
    // file picker as its title.
    val pickTitle = LibraryStrings.pickPng()
    // If the picker is cancelled it returns null, and the handler returns while the dialog stays
    // open. If setCustomIcon throws, the error is reported through the notifier. Either way, once
    // a file was chosen the dialog closes.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val png = FilePickers.openFile(pickTitle, setOf("png")) ?: return@TextButton
                runCatching { services.instances.setCustomIcon(instance.id, png) }
                    .onFailure { services.notifier.error(it.toUiText()) }
                onDismiss()
            }) { Text(LibraryStrings.customImage()) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(CommonStrings.cancel()) } },
        title = { Text(LibraryStrings.chooseIcon()) },
        text = {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // There is one toggle per built-in key, and it is checked when it matches the icon
                // of the instance as passed in. Picking any toggle, even the current one, sets
                // that icon and closes the dialog.
                InstanceIcons.BUILTIN.forEach { key ->
                    IconToggleButton(
                        checked = instance.icon == key,
                        onCheckedChange = { services.instances.setIcon(instance.id, key); onDismiss() },
                    ) { Icon(AllavelIcons.instanceIcon(key), contentDescription = key) }
                }
            }
        },
    )
}

/** The library's folders and "Ungrouped"; picking one moves the instance there and closes. */
@Composable
private fun MoveToFolderDialog(context: FeatureContext, instance: Instance, onDismiss: () -> Unit) {
    val services = context.services
    // Collected so the folder list follows the instance store while the dialog is open.
    val file by services.instances.state.collectAsState()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(CommonStrings.close()) } },
        title = { Text(LibraryStrings.moveToFolder()) },
        text = {
            Column {
                // A null folderId means ungrouped, so this row is selected for instances in no
                // folder. Picking it moves the instance out of any folder.
                RadioRow(instance.folderId == null, LibraryStrings.ungrouped(), onClick = {
                    services.instances.moveToFolder(instance.id, null); onDismiss()
                })
                // Each folder row is compared against the folderId of the instance snapshot passed
                // in. Picking a row moves the instance and closes the dialog.
                file.folders.forEach { folder ->
                    RadioRow(instance.folderId == folder.id, folder.name, onClick = {
                        services.instances.moveToFolder(instance.id, folder.id); onDismiss()
                    })
                }
            }
        },
    )
}

/** The library's tags, each ticked when the instance carries it. */
@Composable
private fun InstanceTagsDialog(context: FeatureContext, instance: Instance, onDismiss: () -> Unit) {
    val services = context.services
    // Collected so both the tag list and this instance's current tags recompute after each
    // setTagged. If the instance is no longer in the file, the tags it had when the dialog opened
    // are used.
    val file by services.instances.state.collectAsState()
    // Read live, so a tick shows at once.
    val tagged = file.instances.firstOrNull { it.id == instance.id }?.tags ?: instance.tags
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(CommonStrings.close()) } },
        title = { Text(OrganiseStrings.tags()) },
        text = {
            Column {
                // With no tags defined, only this message shows, since the loop below adds no
                // rows.
                if (file.tags.isEmpty()) Text(OrganiseStrings.noTags(), style = MaterialTheme.typography.bodyMedium)
                // Each tick sends the new checked value straight to setTagged. Unlike the icon and
                // folder dialogs, this one stays open, so several tags can be changed before
                // pressing close.
                file.tags.forEach { tag ->
                    CheckRow(tag.id in tagged, tag.name, onCheckedChange = { services.instances.setTagged(instance.id, tag.id, it) })
                }
            }
        },
    )
}
