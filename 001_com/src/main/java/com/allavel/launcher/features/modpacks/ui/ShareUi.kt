/*
 * Builds the modpack share screen from a FeatureContext. SharePanel reads the Allavel auth state
 * and the local share list from the modpacks service, then shows either SignInCard or the upload
 * form with an optional ShareResult, and always ends with MyShares. Screen state lives in
 * remembered mutable holders. The title, created, error and uploading holders are handed as State
 * objects to ShareUploadTask and ShareDeleteTask, which run on the composition's coroutine scope.
 * A pending deletion waits in toDelete until ConfirmDialog confirms it. The chosen file path
 * belongs to the caller and only changes through onFileChange.
 */
package com.allavel.launcher.features.modpacks.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Lock

import com.allavel.launcher.auth.allavel.AllavelAuthState
import com.allavel.launcher.core.LocalAppServices
import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.core.platform.FilePickers
import com.allavel.launcher.features.modpacks.ModpacksStrings
import com.allavel.launcher.features.modpacks.modpacks
import com.allavel.launcher.features.modpacks.share.LocalShare
import com.allavel.launcher.features.modpacks.share.ShareCreated
import com.allavel.launcher.i18n.AccountStrings
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.ui.components.AccentButton
import com.allavel.launcher.ui.components.CircularProgressIndicator
import com.allavel.launcher.ui.components.ConfirmDialog
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.components.Formatters
import com.allavel.launcher.ui.components.SectionTitle
import com.allavel.launcher.ui.components.ShareCodeCard
import com.allavel.launcher.ui.components.TooltipIconButton
import com.allavel.launcher.ui.shell.FeatureContext
import com.allavel.launcher.ui.theme.extended

import java.nio.file.Files
import java.nio.file.Path

import kotlinx.coroutines.launch

// Share panel: pick an .enzpack/.mrpack file, upload it and show the resulting code, link and
// QR code. Previous shares are listed below with copy-link and delete actions.

@Composable
fun SharePanel(
    context: FeatureContext,
    file: Path?,
    onFileChange: (Path) -> Unit,
    modifier: Modifier = Modifier,
) {
    val services = context.services
    val modpacks = services.modpacks

    // Collecting the auth flow as state makes the panel recompose when the user signs in or out,
    // which switches between the sign-in card and the form.
    val auth by services.allavel.state.collectAsState()
    // Reading .value still subscribes to the share-list flow, so the list and the delete lookup
    // below always use the latest snapshot.
    val localShares = modpacks.shares.shares.collectAsState().value.shares

    // Each holder is kept both as a State object and as a delegated var. The UI reads and writes
    // through the var, and the upload and delete tasks receive the holder object itself, so both
    // go through the same storage.
    val titleState = remember { mutableStateOf("") }
    var title by titleState
    val uploadingState = remember { mutableStateOf(false) }
    var uploading by uploadingState
    val createdState = remember { mutableStateOf<ShareCreated?>(null) }
    var created by createdState
    val errorState = remember { mutableStateOf<UiText?>(null) }
    var error by errorState
    // Only this composable and its dialog use the pending deletion, so a plain delegated var is
    // enough.
    var toDelete by remember { mutableStateOf<LocalShare?>(null) }

    // The scope is tied to this composition, so coroutines launched for uploads or deletes are
    // cancelled if SharePanel leaves the screen.
    val scope = rememberCoroutineScope()
    val signedIn = auth is AllavelAuthState.SignedIn
    val compact = context.windowSize.isCompact()

    // The chooser title is resolved during composition, outside the click handler, so the picker
    // callback only uses the already-resolved value.
    val chooserTitle = ModpacksStrings.fileChooserTitle()

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // When signed out, the form and any created result are hidden, but MyShares below is still
        // shown with its delete buttons disabled.
        if (!signedIn) {
            SignInCard(context)
        } else {
            // Main share form.
            Card(
                modifier = Modifier.widthIn(max = 720.dp).fillMaxWidth(),
                shape = MaterialTheme.shapes.large,
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
            ) {
                Column(
                    modifier = Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Outlined.CloudUpload, null)
                        Spacer(Modifier.width(10.dp))
                        Text(
                            ModpacksStrings.shareTitle(),
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                    Text(
                        ModpacksStrings.shareBody(),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )

                    // File picker row with the chosen file's name and size.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The picker is filtered to the two extensions. A cancelled pick yields
                        // null and changes nothing. A real pick clears the previous result and
                        // error, so an old share code is never shown next to a newly chosen file.
                        OutlinedButton(onClick = {
                            FilePickers.openFile(chooserTitle, setOf("enzpack", "mrpack"))?.let { picked ->
                                onFileChange(picked); created = null; error = null
                            }
                        }) {
                            Text(ModpacksStrings.chooseFile())
                        }
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(
                                file?.fileName?.toString() ?: ModpacksStrings.noFileChosen(),
                                style = MaterialTheme.typography.bodyMedium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            file?.let {
                                // The size is read from disk on each recomposition. If the file
                                // was moved or is unreadable, Files.size throws, runCatching turns
                                // that into null, and the size line is simply omitted.
                                runCatching { Files.size(it) }.getOrNull()?.let { bytes ->
                                    Text(
                                        Formatters.bytes(bytes),
                                        style = MaterialTheme.typography.labelSmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            }
                        }
                    }

                    // Input is cut to 100 characters. Pasting a 150-character title keeps only its
                    // first 100.
                    OutlinedTextField(
                        value = title,
                        onValueChange = { title = it.take(100) },
                        label = { Text(ModpacksStrings.shareTitleLabel()) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // The button is enabled only when a file is chosen and no upload is running.
                    // Its label switches to the uploading text while the flag is set.
                    AccentButton(
                        text = if (uploading) ModpacksStrings.uploading() else ModpacksStrings.upload(),
                        onClick = {
                            file?.let { archive ->
                                uploading = true; error = null; created = null
                                // The flags are set synchronously before launching, so the button
                                // disables on this click and a second click cannot start a
                                // parallel upload. The task object is built with the state holders
                                // and then invoked with the launched coroutine scope.
                                scope.launch { ShareUploadTask(services, modpacks, archive, titleState, createdState, errorState, uploadingState)(this) }
                            }
                        },
                        icon = Icons.Outlined.CloudUpload,
                        enabled = file != null && !uploading,
                    )
                    // The error is kept as UiText and localized only at display time, so it
                    // follows a language change.
                    error?.let { ErrorBanner(it.text()) }
                }
            }

            // Delete on the fresh result prefers the matching stored share by code. If none is
            // stored yet, it builds a LocalShare from the result's code, url, title and size, with
            // 0L as its last field.
            created?.let { result ->
                ShareResult(
                    created = result,
                    compact = compact,
                    onDelete = {
                        toDelete = localShares.firstOrNull { it.code == result.code }
                            ?: LocalShare(result.code, result.url, result.title, result.sizeBytes, 0L)
                    },
                )
            }
        }

        // MyShares sits outside the signed-in branch, so earlier shares stay visible and their
        // links stay copyable while signed out.
        MyShares(
            shares = localShares,
            signedIn = signedIn,
            onDelete = { toDelete = it },
        )
    }

    // The dialog is placed after the scrolling Column rather than inside it, so it is not part of
    // the scrolled content. Confirming launches ShareDeleteTask with the created holder, letting
    // the delete touch the result card as well as the list.
    toDelete?.let { share ->
        ConfirmDialog(
            title = ModpacksStrings.deleteShareTitle(share.code),
            body = ModpacksStrings.deleteShareBody(),
            confirmLabel = CommonStrings.delete(),
            onConfirm = {
                scope.launch { ShareDeleteTask(services, modpacks, share, createdState)() }
            },
            onDismiss = { toDelete = null },
            destructive = true,
        )
    }
}

/**
 * Shows either a progress row with a cancel action while a sign-in is under way, or a button that
 * starts one. Both actions go through the shell in the context.
 */
@Composable
private fun SignInCard(context: FeatureContext) {
    Card(
        modifier = Modifier.widthIn(max = 720.dp).fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) {
        Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Lock, null)
                Spacer(Modifier.width(10.dp))
                Text(ModpacksStrings.signInRequired(), style = MaterialTheme.typography.titleMedium)
            }
            Text(
                ModpacksStrings.signInBody(),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The in-progress flag comes from the shell, so this card switches back to the sign-in
            // button as soon as the shell clears it.
            if (context.shell.allavelSignInInProgress) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                        color = MaterialTheme.extended.accent,
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(ModpacksStrings.signingIn(), style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.width(10.dp))
                    OutlinedButton(onClick = { context.shell.cancelAllavelSignIn() }) {
                        Text(CommonStrings.cancel())
                    }
                }
            } else FilledTonalButton(onClick = { context.shell.signInAllavel() }) {
                Text(AccountStrings.signInAllavel())
            }
        }
    }
}

/**
 * Wraps ShareCodeCard in the same 720 dp card style as the form and passes compact through for
 * narrow windows. The delete action goes into the card footer and is reported upward through
 * onDelete.
 */
@Composable
private fun ShareResult(created: ShareCreated, compact: Boolean, onDelete: () -> Unit) {
    Card(
        modifier = Modifier.widthIn(max = 720.dp).fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) {
        ShareCodeCard(
            code = created.code,
            url = created.url,
            hint = ModpacksStrings.qrHint(),
            modifier = Modifier.padding(20.dp),
            readyText = ModpacksStrings.shareReady(),
            compact = compact,
            qrSize = 168.dp,
            footer = {
                OutlinedButton(onClick = onDelete) {
                    Text(CommonStrings.delete())
                }
            },
        )
    }
}

// ── My shares ─────────────────────────────────────────────────────────────────────────────
@Composable
private fun MyShares(shares: List<LocalShare>, signedIn: Boolean, onDelete: (LocalShare) -> Unit) {
    // Services and language come from composition locals rather than a FeatureContext parameter.
    // The language is needed to format relative times.
    val services = LocalAppServices.current
    val language = LocalLanguage.current
    // The copied notice is built once per composition and reused by every row's copy action.
    val copiedText = UiText.of(CommonStrings.copied)
    Column(
        modifier = Modifier.widthIn(max = 720.dp).fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        SectionTitle(ModpacksStrings.myShares())
        // With an empty list only the placeholder row is drawn, and the loop below draws nothing.
        if (shares.isEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Outlined.History, null,
                    modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    ModpacksStrings.noShares(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // A divider comes before every row except the first. Three shares give two dividers.
        shares.forEachIndexed { i, share ->
            if (i > 0) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Surface(shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.surfaceContainerHighest) {
                    Text(
                        share.code,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        style = MaterialTheme.typography.labelLarge.copy(fontFamily = FontFamily.Monospace),
                    )
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    // A blank or whitespace-only title falls back to the share code, so every row
                    // still has a readable label.
                    Text(
                        share.title.ifBlank { share.code },
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Joins the formatted size and the creation time, relative to now and in the
                    // current language, with a middle dot.
                    Text(
                        Formatters.bytes(share.sizeBytes) + " · " +
                                Formatters.relativeTime(share.createdAt, language),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Copies the share URL to the system clipboard and confirms with an info
                // notification. This works whether or not the user is signed in.
                TooltipIconButton(
                    imageVector = Icons.Outlined.Link,
                    contentDescription = CommonStrings.copyLink(),
                    onClick = { DesktopIntegration.copyToClipboard(share.url); services.notifier.info(copiedText) },
                )
                // Deleting needs a signed-in account, so the button is disabled when signed out. A
                // click only hands the share up to the caller, which asks for confirmation.
                TooltipIconButton(
                    imageVector = Icons.Outlined.DeleteOutline,
                    contentDescription = ModpacksStrings.deleteShare(),
                    onClick = { onDelete(share) },
                    enabled = signedIn,
                )
            }
        }
    }
}
