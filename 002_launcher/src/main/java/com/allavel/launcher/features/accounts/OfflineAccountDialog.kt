/*
 * Renders the form for adding an offline account and a small badge that marks accounts as offline.
 * The dialog keeps the typed name and the last add failure in remembered state, and it reads the
 * account list from the Microsoft service's state flow. On each recomposition it re-derives the
 * trimmed name, the live refusal and whether adding is allowed, so validation follows both typing
 * and account changes. Adding goes through `services.microsoft.addOffline`. Success is reported
 * through the notifier and closes the dialog, while a thrown exception stays in the dialog as an
 * inline error.
 */
package com.allavel.launcher.features.accounts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonOutline
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.allavel.launcher.auth.microsoft.OfflineAccountStrings
import com.allavel.launcher.auth.microsoft.OfflineAccounts
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.ui.components.AccentButton
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.components.IconNote
import com.allavel.launcher.ui.components.PlayerHead

/**
 * Form for adding an offline account.
 *
 * The typed name is capped at 16 characters and checked live against
 * [OfflineAccounts.refusal]; a valid name previews the UUID derived from it
 * ([OfflineAccounts.uuidFor]).
 */
@Composable
fun OfflineAccountDialog(
    services: AppServices,
    onDismiss: () -> Unit,
    initialName: String = "",
) {
    // Collected as Compose state, so a change to the account list recomposes the dialog and
    // re-runs `refusal` and `canUse` without any input from the user.
    val accounts by services.microsoft.state.collectAsState()
    // `initialName` seeds the field only on first composition; `remember` keeps later edits, so a
    // different `initialName` passed afterwards does not reset the text.
    var name by remember { mutableStateOf(initialName) }
    var error by remember { mutableStateOf<UiText?>(null) } // failure from the last add attempt

    // The field keeps the raw text, but validation, the preview and the add call all use the
    // trimmed form. For example, " Steve " is checked and added as "Steve".
    val trimmed = name.trim()
    // Live refusal message for the current input (null = OK so far).
    val refusal = if (trimmed.isEmpty()) null else
        com.allavel.launcher.auth.microsoft
            .OfflineAccounts
            .refusal(accounts, trimmed)
    // When this is false, the whole form collapses to a warning note and the confirm button is
    // disabled.
    val allowed = com.allavel.launcher.auth.microsoft.OfflineAccounts
        .canUse(accounts)

    // The confirm button and the keyboard Done action both call this. Any exception keeps the
    // dialog open and becomes the supporting text; on success the notice uses the name returned by
    // `addOffline`, not the typed text.
    val add = {
        try {
            val added = services.microsoft.addOffline(trimmed)
            services.notifier.info(UiText.of(OfflineAccountStrings.added, added.name))
            onDismiss()
        } catch (e: Exception) {
            // This message is shown only while there is no live refusal, and the next keystroke
            // clears it.
            error = e.toUiText()
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        icon = {
            Icon(Icons.Default.PersonOutline, null,
                tint = MaterialTheme.colorScheme.tertiary)
        },
        title = {
            Text(
                OfflineAccountStrings.add(),
                style = MaterialTheme.typography.headlineSmall,
            )
        },
        text = {
            Column(
                modifier = Modifier.widthIn(min = 360.dp, max = 480.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                if (!allowed) {
                    // Adding isn't possible: explain why and show nothing else.
                    IconNote(
                        Icons.Outlined.Info,
                        OfflineAccountStrings.needsOwnerLong(),
                        warning = true,
                    )
                    // This leaves only the Column lambda, so the dialog frame and buttons still
                    // render.
                    return@Column
                }
                Text(OfflineAccountStrings.dialogBody(), style = MaterialTheme.typography.bodyMedium)

                val nameLabel = OfflineAccountStrings.name()
                // `take(16)` truncates before trimming, so a pasted 20-character name keeps its
                // first 16 characters. Editing also clears any stale add error. The supporting
                // line shows the refusal first, then the last add error, then the generic name
                // hint. Done repeats the button's checks except `allowed`, which always holds here
                // because the field is shown only when adding is allowed.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it.take(16); error = null },
                    label = { Text(nameLabel) },
                    singleLine = true,
                    isError = refusal != null,
                    supportingText = {
                        Text(refusal?.let { it() } ?: error?.text()
                            ?: OfflineAccountStrings.badName())
                    },
                    modifier = Modifier.fillMaxWidth().semantics { contentDescription = nameLabel },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { if (trimmed.isNotEmpty() && refusal == null) add() }),
                )

                // The preview depends on `isValidName`, not on `refusal`, so it can still appear
                // for a name that `refusal` blocks from being added.
                if (trimmed.isNotEmpty() && com.allavel.launcher.auth.microsoft.OfflineAccounts.isValidName(trimmed)) {
                    Surface(
                        shape = MaterialTheme.shapes.medium,
                        color = MaterialTheme.colorScheme.surfaceContainerHigh,
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // A null skin URL is passed because offline accounts have no fetched
                            // skin here.
                            PlayerHead(skinUrl = null, size = 36.dp)
                            Spacer(Modifier.width(12.dp))
                            // Giving the text column weight 1 pushes the badge to the row's end
                            // edge.
                            Column(Modifier.weight(1f)) {
                                Text(trimmed, style = MaterialTheme.typography.titleSmall)
                                Text(
                                    text = OfflineAccountStrings.uuid(
                                        com.allavel.launcher.auth.microsoft.OfflineAccounts.uuidFor(trimmed)),
                                    style = MaterialTheme.typography.bodySmall,
                                    fontFamily = FontFamily.Monospace,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                            // This is the same badge used wherever an account is marked offline.
                            OfflineBadge()
                        }
                    }
                }

                // The skin note is shown whenever the form is available, whether or not a name has
                // been typed.
                IconNote(Icons.Outlined.Info, OfflineAccountStrings.skinNote())
            }
        },
        confirmButton = {
            AccentButton(CommonStrings.add(), onClick = { add() },
                enabled = allowed && trimmed.isNotEmpty() && refusal == null)
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(CommonStrings.cancel()) } },
    )
}

/** Small badge marking an account as offline. */
@Composable
fun OfflineBadge(modifier: Modifier = Modifier) {
    // The caller's modifier goes on the Surface, so callers control placement while the inner
    // padding keeps the label's spacing fixed.
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.secondaryContainer,
        contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
    ) {
        Text(
            OfflineAccountStrings.offline(),
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
