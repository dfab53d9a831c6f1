package com.allavel.launcher.features.safety

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.friends.FriendsLogic
import com.allavel.launcher.features.friends.FriendsService
import com.allavel.launcher.features.friends.FriendsStrings
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.components.Selector

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * Reports one user, optionally blocking them in the same request, and shows the outcome
 * through the notifier.
 *
 * `true` when the report was filed.
 */
suspend fun SafetyServices.reportUser(
    services: AppServices,
    userId: String,
    name: String,
    reason: String,
    context: String,
    note: String?,
    messageId: String?,
    block: Boolean,
): Boolean = try {
    val result = services.allavel.authorized {
        client.reportUser(
            it, userId,
            reason = reason, context = context, note = note, messageId = messageId, block = block,
        )
    }
    // Blocking changes the friends data, so refresh it; a failed refresh is ignored.
    if (result.blocked) runCatching { FriendsService.of(services).refresh() }
    // If showing this message throws, the error branch below reports it and `false` is returned.
    services.notifier.info(
        if (result.blocked) {
            UiText.of(ReportStrings.sentBlocked, name)
        } else {
            UiText.of(ReportStrings.sent)
        },
    )
    // Still `true` when the friends refresh failed, because the report itself was filed.
    true
} catch (e: CancellationException) {
    // Cancellation must propagate rather than be reported as an error.
    throw e
} catch (e: Throwable) {
    // Any other failure becomes an error message and `false`, so callers never see an exception.
    services.notifier.error(FriendsLogic.errorText(e))
    false
}

/**
 * The "Report user" dialog: a reason, an optional note and an "also block" toggle.
 * Confirming dismisses the dialog and files the report in the background.
 *
 * @param name   Display name for the copy.
 * @param context Where the report was filed from.
 * @param messageId The reported message's id, `null` when no message is reported.
 */
@Composable
fun ReportUserDialog(
    services: AppServices,
    userId: String,
    name: String,
    context: String,
    onDismiss: () -> Unit,
    messageId: String? = null,
) {
    val language = LocalLanguage.current
    // Each reason is a pair: the first part is sent with the report and the second is the label.
    // The list must not be empty, because first() throws on an empty list.
    var reason by remember { mutableStateOf(ReportStrings.REASONS.first()) }
    var note by remember { mutableStateOf("") }
    // Blocking is off unless the user turns it on.
    var block by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(ReportStrings.title(name)) },
        text = {
            Column(
                modifier = Modifier.widthIn(min = 320.dp, max = 480.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(ReportStrings.body(name))
                Selector(
                    FriendsStrings.reportReason(),
                    ReportStrings.REASONS,
                    reason,
                    { it.second.resolve(language) },
                    { reason = it },
                    modifier = Modifier.fillMaxWidth(),
                )
                // Input longer than 500 characters is cut to its first 500 rather than rejected.
                OutlinedTextField(
                    note,
                    { note = it.take(500) },
                    Modifier.fillMaxWidth(),
                    label = { Text(ReportStrings.note()) },
                    maxLines = 4,
                    minLines = 2,
                )
                Row(
                    Modifier.toggleable(block, role = Role.Checkbox) { block = it },
                    Arrangement.Start, Alignment.CenterVertically,
                ) {
                    // The click handler is null because the row's toggleable handles taps, which
                    // makes the whole row, label included, a single checkbox for touch and
                    // accessibility.
                    Checkbox(checked = block, onCheckedChange = null)
                    Spacer(Modifier.width(8.dp))
                    Text(FriendsStrings.alsoBlock(name))
                }
            }
        },
        confirmButton = {
            TextButton({
                // The dialog closes before the report is sent, so the outcome is shown only
                // through the notifier, never in this dialog.
                onDismiss()
                // Outlives this dialog.
                services.scope.launch { services.safety.reportUser(services, userId, name, reason.first, context, note, messageId, block) }
            }) { Text(ReportStrings.reportUser()) }
        },
        dismissButton = { TextButton(onDismiss) { Text(CommonStrings.cancel()) } },
    )
}
