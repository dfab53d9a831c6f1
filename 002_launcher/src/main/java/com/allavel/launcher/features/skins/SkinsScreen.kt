/*
 * Builds the skins page for one account, with a 3D preview, a lookup for new skins, the worn skin,
 * capes and a local library, all driven by SkinsService. The page reads the service's flows as
 * Compose state, and every button, drop, paste or file pick calls back into the service, which
 * then publishes new state that recomposes the page. The local state declared at the top is shared
 * across the page. variant feeds both model chip rows, the viewer and every apply, upload and save
 * call. The flags below it open the dialogs drawn after the main column. The private helpers turn
 * enum values into labels, render one saved skin, and pull a file path out of a drag.
 */
package com.allavel.launcher.features.skins

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Checkroom
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.DragData
import androidx.compose.ui.draganddrop.dragData
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.platform.FilePickers
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.ui.components.AccentButton
import com.allavel.launcher.ui.components.CheckRow
import com.allavel.launcher.ui.components.CircularProgressIndicator
import com.allavel.launcher.ui.components.ConfirmDialog
import com.allavel.launcher.ui.components.EmptyState
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.components.ScreenHeader
import com.allavel.launcher.ui.components.SectionHeader
import com.allavel.launcher.ui.components.SectionTitle
import com.allavel.launcher.ui.components.TextFieldDialog
import com.allavel.launcher.ui.components.TooltipIconButton
import com.allavel.launcher.ui.components.pageWidth
import com.allavel.launcher.ui.shell.FeatureContext
import java.net.URI
import java.nio.file.Path
import java.nio.file.Paths

/**
 * The skins screen for [accountId] (the active Microsoft account when null): the 3D preview,
 * the "Get a skin" lookup, the current skin and its model, the capes and the local library.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalFoundationApi::class, ExperimentalComposeUiApi::class)
@Composable
fun SkinsScreen(context: FeatureContext, accountId: String?) {
    // Every read and every action on this page goes through these services, so a different
    // FeatureContext gives a wholly separate data source.
    val services = context.services
    val skins = services.skins
    // Each collectAsState below recomposes the page whenever its flow emits, so UI updates need
    // nothing beyond the service publishing new state.
    val accounts by services.microsoft.state.collectAsState()
    val state by skins.state.collectAsState()
    val sources by skins.sources.collectAsState()
    val libraryFile by skins.library.state.collectAsState()
    // The sorted copy is recomputed only when a new library object arrives, not on every
    // recomposition. The order is whatever SavedSkinAddedAtDescending defines.
    val saved = remember(libraryFile) { libraryFile.skins.sortedWith(SavedSkinAddedAtDescending()) }

    // A pushed destination shows its own account; the section root follows the active one.
    val account = accountId?.let { id -> accounts.microsoft.find { it.id == id } }
        ?: accounts.microsoft.find { it.id == accounts.activeMicrosoftId }
        ?: accounts.microsoft.firstOrNull()
    // The effect restarts whenever the resolved account id changes, including when the fallback
    // switches because the active account changed. With no account at all, nothing is loaded.
    LaunchedEffect(account?.id) { account?.id?.let { skins.load(it) } }
    // A profile of another account is never shown under this one.
    val profile = state.profile?.takeIf { state.accountId == account?.id }
    // Any running SkinAction counts as busy. It disables every action that changes the account, so
    // two uploads, resets or cape changes cannot overlap from this page.
    val busy = state.busy != null

    // These states are remembered without keys, so they survive recomposition but start fresh
    // whenever the screen leaves and re-enters composition.
    val input = remember { mutableStateOf("") }
    // One variant serves the preview's slim flag, both ModelChips rows and the model passed to
    // apply, upload, save-candidate and add-file. The two effects further down also overwrite it.
    val variant = remember { mutableStateOf(SkinVariant.CLASSIC) }
    val showCape = remember { mutableStateOf(true) }
    // Passed to SkinViewer3D and changed by the turn-around and reset buttons, so the viewer's
    // pose outlives recompositions.
    val viewState = remember { SkinViewState() }
    val confirmReset = remember { mutableStateOf(false) }
    // A non-null entry means the delete confirmation is open for that skin. Clearing it closes the
    // dialog.
    val confirmDelete = remember { mutableStateOf<SavedSkin?>(null) }
    val saveCurrentName = remember { mutableStateOf(false) }
    val saveCandidateName = remember { mutableStateOf(false) }
    // Holds the picked file until its name is confirmed. A cancelled picker stores null, so no
    // dialog opens.
    val addFile = remember { mutableStateOf<java.nio.file.Path?>(null) }
    val clipboard = LocalClipboardManager.current
    // Computed once per composition and captured by both file-picker click handlers.
    val chooseTitle = SkinsStrings.chooseSkinFile()
    // A PNG dropped anywhere on the page is previewed like a chosen file.
    val dropHover = remember { mutableStateOf(false) }
    // The target is rebuilt only when the service instance changes. Its callbacks write the
    // remembered dropHover, so the overlay text tracks the drag.
    val dropTarget = remember(skins) {
        object : DragAndDropTarget {
            override fun onEntered(event: DragAndDropEvent) { dropHover.value = true }
            override fun onExited(event: DragAndDropEvent) { dropHover.value = false }
            /**
             * Clearing on end as well as on exit keeps the overlay from sticking when a drag
             * finishes without an exit event.
             */
            override fun onEnded(event: DragAndDropEvent) { dropHover.value = false }
            /**
             * Returning false rejects the drop when no file path can be read. Otherwise the first
             * file goes to previewFile and the drop is accepted.
             */
            override fun onDrop(event: DragAndDropEvent): Boolean {
                dropHover.value = false
                val path = droppedFile(event) ?: return false
                skins.previewFile(path)
                return true
            }
        }
    }
    // The shortcuts (palette "skin lookup") bump focusLookup to put the cursor in the lookup field.
    val lookupFocus = remember { FocusRequester() }
    // A counter rather than a flag, so each bump is a new key even if focus was requested before.
    val focusToken by skins.focusLookup.collectAsState()
    // The initial 0 is skipped. runCatching absorbs the failure requestFocus raises if the
    // requester is not yet attached to the text field.
    LaunchedEffect(focusToken) { if (focusToken > 0) runCatching { lookupFocus.requestFocus() } }

    // The worn skin's model follows the profile until the user picks another one.
    LaunchedEffect(profile?.activeSkin?.url) {
        // Keyed on the worn skin's URL: a new worn skin resets the model to its own, while a
        // manual chip choice persists until that URL changes.
        profile?.activeSkin?.let { variant.value = it.skinVariant }
    }
    val candidate = sources.candidate
    // A newly previewed candidate also sets the model. Whichever key changed last decides the
    // chips' selection.
    LaunchedEffect(candidate) { candidate?.let { variant.value = it.variant } }

    // The state starts at null and is not reset when the URL changes: the old pixels stay until
    // texture returns. A null URL makes the producer store null.
    val wornPixels by produceState<SkinPixels?>(null, profile?.activeSkin?.url) {
        value = profile?.activeSkin?.url?.let { skins.texture(it) }
    }
    // Same pattern for the cape: reloads on a new cape URL, and null when no cape is active.
    val capePixels by produceState<SkinPixels?>(null, profile?.activeCape?.url) {
        value = profile?.activeCape?.url?.let { skins.texture(it) }
    }

    // The drop target and scroll apply to the whole page column. Horizontal padding shrinks to 16
    // dp on compact windows.
    Column(
        Modifier.pageWidth().fillMaxHeight()
            .dragAndDropTarget(shouldStartDragAndDrop = { droppedFile(it) != null }, target = dropTarget)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = if (context.windowSize.isCompact) 16.dp else 28.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // A navigator is passed only when the screen was opened for an explicit account. The
        // section root gets none.
        ScreenHeader(
            SkinsStrings.title(),
            subtitle = account?.let { SkinsStrings.subtitle(it.name) } ?: SkinsStrings.subtitleSignedOut(),
            navigator = if (accountId != null) context.navigator else null,
        ) {
            // The spinner and action label appear only while a SkinAction is in progress.
            state.busy?.let { action ->
                CircularProgressIndicator(Modifier.width(20.dp))
                Text(busyLabel(action), style = MaterialTheme.typography.bodySmall)
            }
        }

        if (dropHover.value) {
            Text(SkinsStrings.dropOverlay(), style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
        }
        if (account == null) {
            Text(SkinsStrings.signInToApply(), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Retry is offered only when there is an account to reload. Without one the banner has no
        // retry action.
        state.error?.let { error ->
            ErrorBanner(message = error.text(), onRetry = account?.let { a -> { skins.load(a.id) } })
        }

        Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
            // The 3D preview: the candidate when one is previewed, else the worn skin.
            Card(Modifier.width(300.dp)) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    SectionTitle(SkinsStrings.preview())
                    // The label prefers the candidate's hint and falls back to the profile name.
                    // It is null when neither exists, which hides the "showing" line below.
                    val shown = candidate?.displayHint ?: profile?.name
                    // Candidate pixels win over the worn skin. The worn cape is shown only when no
                    // candidate is previewed, so a candidate without a cape shows none:
                    // candidate.capePixels is null and capePixels.takeIf { false } is null.
                    SkinViewer3D(
                        skin = candidate?.png?.pixels ?: wornPixels,
                        slim = variant.value == SkinVariant.SLIM,
                        cape = candidate?.capePixels ?: capePixels.takeIf { candidate == null },
                        showCape = showCape.value,
                        state = viewState,
                        description = SkinsStrings.previewDescription(shown ?: SkinsStrings.previewEmpty()),
                        modifier = Modifier.fillMaxWidth().aspectRatio(0.75f),
                    )
                    Text(
                        SkinsStrings.viewerHint(),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    if (shown != null) Text(SkinsStrings.showing(shown), style = MaterialTheme.typography.bodySmall)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(onClick = { viewState.turnAround() }) { Text(SkinsStrings.turnAround()) }
                        TextButton(onClick = { viewState.reset() }) { Text(SkinsStrings.resetView()) }
                    }
                    CheckRow(showCape.value, SkinsStrings.showCape(), onCheckedChange = { showCape.value = it })
                }
            }

            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // "Get a skin": player names and links, previewed before anything is applied.
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        SectionHeader(SkinsStrings.getSkin(), SkinsStrings.getSkinHint())
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The handler receives the input state holder rather than its text, so
                            // it reads whatever is typed at key time. It is rebuilt only when the
                            // service changes.
                            val onEnter = remember(skins) { EnterKeyHandler(skins, input) }
                            OutlinedTextField(
                                value = input.value,
                                onValueChange = { input.value = it },
                                label = { Text(SkinsStrings.lookupLabel()) },
                                singleLine = true,
                                modifier = Modifier.weight(1f).focusRequester(lookupFocus).onPreviewKeyEvent(onEnter),
                            )
                            // Disabled for blank input and while a lookup is already running, so
                            // lookups do not stack.
                            OutlinedButton(
                                enabled = input.value.isNotBlank() && !sources.loading,
                                onClick = { skins.lookup(input.value) },
                            ) { Text(SkinsStrings.lookupButton()) }
                            // The clipboard text is trimmed first, so "  Steve \n" becomes
                            // "Steve". Missing or blank text reports pasteEmpty through
                            // previewError. Otherwise the field is filled and the lookup starts at
                            // once.
                            OutlinedButton(onClick = {
                                val text = clipboard.getText()?.text?.trim().orEmpty()
                                if (text.isEmpty()) {
                                    skins.previewError(com.allavel.launcher.i18n.UiText.of(SkinsStrings.pasteEmpty))
                                } else {
                                    input.value = text
                                    skins.lookup(text)
                                }
                            }) { Text(SkinsStrings.paste()) }
                        }
                        // sources.loading and sources.error belong to the lookup only and are
                        // separate from the account state's busy and error.
                        if (sources.loading) Text(SkinsStrings.lookingUp(), style = MaterialTheme.typography.bodySmall)
                        sources.error?.let {
                            Text(it.text(), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                        }
                        // Everything in this block concerns the previewed candidate and disappears
                        // once clearPreview drops it.
                        if (candidate != null) {
                            Text(SkinsStrings.previewing(candidate.displayHint), style = MaterialTheme.typography.titleSmall)
                            Text(
                                originLabel(candidate.origin),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            // These chips and the current-skin chips edit the same variant, so
                            // changing one row changes the other.
                            ModelChips(variant.value) { variant.value = it }
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Applying needs a signed-in account. Saving to the library and
                                // closing the preview work without one.
                                if (account != null) {
                                    AccentButton(
                                        text = SkinsStrings.apply(),
                                        onClick = { skins.applyCandidate(account.id, variant.value) },
                                        enabled = !busy,
                                    )
                                }
                                OutlinedButton(onClick = { saveCandidateName.value = true }) { Text(SkinsStrings.saveCurrent()) }
                                // The label says "back to mine" when a profile exists to return
                                // to, and "close preview" otherwise.
                                TextButton(onClick = { skins.clearPreview() }) {
                                    Text(if (profile != null) SkinsStrings.backToMine() else SkinsStrings.closePreview())
                                }
                            }
                        }
                    }
                }

                // The worn skin of the account and its model.
                if (account != null) {
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            SectionTitle(SkinsStrings.currentSkin())
                            Text(SkinsStrings.model(), style = MaterialTheme.typography.bodySmall)
                            ModelChips(variant.value) { variant.value = it }
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // A cancelled picker returns null and nothing is uploaded.
                                // Otherwise the chosen PNG is uploaded with the currently selected
                                // model.
                                OutlinedButton(enabled = !busy, onClick = {
                                    FilePickers.openFile(chooseTitle, setOf("png"))
                                        ?.let { skins.uploadFile(account.id, it, variant.value) }
                                }) { Text(SkinsStrings.uploadFile()) }
                                // Enabled only when the profile has a worn skin to save.
                                OutlinedButton(
                                    enabled = !busy && profile?.activeSkin != null,
                                    onClick = { saveCurrentName.value = true },
                                ) { Text(SkinsStrings.saveCurrent()) }
                                OutlinedButton(
                                    enabled = !busy && profile != null,
                                    onClick = { confirmReset.value = true },
                                ) { Text(SkinsStrings.resetSkin()) }
                            }
                        }
                    }

                    // Capes owned by the account; "No cape" hides the equipped one.
                    if (profile != null) {
                        Card(Modifier.fillMaxWidth()) {
                            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                SectionTitle(SkinsStrings.capes())
                                if (profile.capes.isEmpty()) {
                                    Text(SkinsStrings.noCapes(), color = MaterialTheme.colorScheme.onSurfaceVariant)
                                } else {
                                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                        // "No cape" counts as selected when no cape is active.
                                        // Clicking it calls hideCape only if a cape is currently
                                        // equipped.
                                        FilterChip(
                                            selected = profile.activeCape == null,
                                            enabled = !busy,
                                            onClick = { if (profile.activeCape != null) skins.hideCape(account.id) },
                                            label = { Text(SkinsStrings.noCape()) },
                                        )
                                        // Clicking an already active cape does nothing. Each label
                                        // uses the alias when present, else the id, plus the
                                        // equipped suffix on the active one.
                                        profile.capes.forEach { cape ->
                                            FilterChip(
                                                selected = cape.active,
                                                enabled = !busy,
                                                onClick = { if (!cape.active) skins.equipCape(account.id, cape.id) },
                                                label = {
                                                    Text(
                                                        (cape.alias ?: cape.id) +
                                                            if (cape.active) " · ${SkinsStrings.equipped()}" else "",
                                                    )
                                                },
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // The local library: saved skins, each previewable, appliable and removable.
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        SectionTitle(SkinsStrings.library()) {
                            // Picking a file only stores the path. The name dialog at the bottom
                            // performs the actual add.
                            OutlinedButton(onClick = {
                                addFile.value = FilePickers.openFile(chooseTitle, setOf("png"))
                            }) { Text(SkinsStrings.addToLibrary()) }
                        }
                        Text(
                            SkinsStrings.libraryHint(),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // With an empty library an empty state is shown instead of the grid.
                        if (saved.isEmpty()) {
                            EmptyState(icon = Icons.Outlined.Checkroom, title = SkinsStrings.libraryEmpty())
                        } else {
                            FlowRow(
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                // canApply also requires the page not to be busy. onApply checks
                                // the account again at click time, so it does nothing if the
                                // account has gone.
                                saved.forEach { entry ->
                                    SavedSkinCard(
                                        skins = skins,
                                        entry = entry,
                                        canApply = account != null && !busy,
                                        onApply = { account?.let { skins.applySaved(it.id, entry) } },
                                        onDelete = { confirmDelete.value = entry },
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog also needs an account. If the account disappears the dialog hides, but the flag
    // stays true and reopens it when an account returns.
    if (confirmReset.value && account != null) {
        ConfirmDialog(
            title = SkinsStrings.resetSkin(),
            body = SkinsStrings.resetConfirm(),
            confirmLabel = SkinsStrings.resetSkin(),
            destructive = true,
            onConfirm = { confirmReset.value = false; skins.resetSkin(account.id) },
            onDismiss = { confirmReset.value = false },
        )
    }
    // The flag is cleared before deleteSaved runs, so the dialog closes even if the deletion later
    // reports an error.
    confirmDelete.value?.let { entry ->
        ConfirmDialog(
            title = SkinsStrings.deleteSaved(),
            body = SkinsStrings.deleteSavedConfirm(entry.name),
            confirmLabel = SkinsStrings.deleteSaved(),
            destructive = true,
            onConfirm = { confirmDelete.value = null; skins.deleteSaved(entry) },
            onDismiss = { confirmDelete.value = null },
        )
    }
    // The suggested name is the profile name, or a generic new-skin name when no profile is
    // loaded.
    if (saveCurrentName.value) {
        TextFieldDialog(
            title = SkinsStrings.saveCurrent(),
            label = SkinsStrings.skinName(),
            initial = profile?.name ?: SkinsStrings.newSkinName(),
            onConfirm = { saveCurrentName.value = false; skins.saveCurrent(it) },
            onDismiss = { saveCurrentName.value = false },
        )
    }
    // Tied to the candidate as well: clearing the preview hides this dialog while the flag remains
    // set.
    if (saveCandidateName.value && candidate != null) {
        TextFieldDialog(
            title = SkinsStrings.saveCurrent(),
            label = SkinsStrings.skinName(),
            initial = candidate.defaultFileStem,
            onConfirm = { saveCandidateName.value = false; skins.saveCandidate(it, variant.value) },
            onDismiss = { saveCandidateName.value = false },
        )
    }
    // The suggested name drops only the last extension: "steve.skin.png" gives "steve.skin", and a
    // name without a dot stays whole.
    addFile.value?.let { path ->
        TextFieldDialog(
            title = SkinsStrings.addToLibrary(),
            label = SkinsStrings.skinName(),
            initial = path.fileName.toString().substringBeforeLast('.'),
            onConfirm = { addFile.value = null; skins.addFile(path, it, variant.value) },
            onDismiss = { addFile.value = null },
        )
    }
}

/** Classic / slim choice for the model of the skin being applied. */
@Composable
private fun ModelChips(selected: SkinVariant, onSelect: (SkinVariant) -> Unit) {
    // Stateless: the caller owns the selection and receives each click through onSelect, even when
    // the clicked model is already selected.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(
            selected = selected == SkinVariant.CLASSIC,
            onClick = { onSelect(SkinVariant.CLASSIC) },
            label = { Text(SkinsStrings.classic()) },
        )
        FilterChip(
            selected = selected == SkinVariant.SLIM,
            onClick = { onSelect(SkinVariant.SLIM) },
            label = { Text(SkinsStrings.slim()) },
        )
    }
}

/** One saved skin: its thumbnail, name and actions. */
@Composable
private fun SavedSkinCard(
    skins: SkinsService,
    entry: SavedSkin,
    canApply: Boolean,
    onApply: () -> Unit,
    onDelete: () -> Unit,
) {
    // Keyed on entry.id, so loadSkinPixels runs again only for a different entry. The thumbnail is
    // handed null pixels until a value is produced.
    val pixels by produceState<SkinPixels?>(null, entry.id) { loadSkinPixels(skins, entry) }
    // A fixed 150 dp width keeps the library cards aligned in the FlowRow.
    Card(Modifier.width(150.dp)) {
        Column(
            Modifier.padding(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            SkinThumbnail(
                key = entry.id,
                skin = pixels,
                slim = entry.variant == SkinVariant.SLIM,
                height = 120.dp,
                description = entry.name,
            )
            // One line keeps long names from changing the card height.
            Text(entry.name, style = MaterialTheme.typography.bodyMedium, maxLines = 1)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Preview stays available without an account or while busy. Delete only raises the
                // caller's confirmation and never deletes directly.
                TextButton(enabled = canApply, onClick = onApply) { Text(SkinsStrings.apply()) }
                TextButton(onClick = { skins.previewSaved(entry) }) { Text(SkinsStrings.preview()) }
                TooltipIconButton(Icons.Outlined.DeleteOutline, SkinsStrings.deleteSaved(), onDelete)
            }
        }
    }
}

/**
 * The when covers every SkinAction with no else branch, so a new action constant will not compile
 * until it gets a label here.
 */
@Composable
private fun busyLabel(action: SkinAction): String = when (action) {
    SkinAction.LOADING -> SkinsStrings.busyLoading()
    SkinAction.UPLOADING -> SkinsStrings.busyUploading()
    SkinAction.RESETTING -> SkinsStrings.busyResetting()
    SkinAction.CAPE -> SkinsStrings.busyCape()
}

/**
 * Exhaustive over CandidateOrigin in the same way, so each new origin needs its own string.
 */
@Composable
private fun originLabel(origin: CandidateOrigin): String = when (origin) {
    CandidateOrigin.PLAYER -> SkinsStrings.originPlayer()
    CandidateOrigin.NAMEMC -> SkinsStrings.originNameMc()
    CandidateOrigin.TEXTURE -> SkinsStrings.originTexture()
    CandidateOrigin.LINK -> SkinsStrings.originLink()
    CandidateOrigin.FILE -> SkinsStrings.originFile()
    CandidateOrigin.CLIPBOARD -> SkinsStrings.originClipboard()
    CandidateOrigin.LIBRARY -> SkinsStrings.originLibrary()
}

/** The first dropped file of a file-list drag, or null for any other drag. */
@OptIn(ExperimentalComposeUiApi::class)
private fun droppedFile(event: DragAndDropEvent): Path? {
    // dragData can throw for some drags, so failures become null. Any drag that is not a file list
    // returns null too, which also stops shouldStartDragAndDrop from accepting it.
    val data = runCatching { event.dragData() }.getOrNull() as? DragData.FilesList ?: return null
    // A failed read yields no files. Each URI is tried in order, and those Paths.get cannot turn
    // into a path, such as a scheme with no installed file system, are skipped. The first that
    // converts is returned.
    return runCatching { data.readFiles() }.getOrElse { emptyList() }
        .firstNotNullOfOrNull { uri -> runCatching { Paths.get(URI(uri)) }.getOrNull() }
}
