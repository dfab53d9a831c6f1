package com.allavel.launcher.features.safety

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.allavel.launcher.core.AppServices
import kotlinx.coroutines.launch

/**
 * Dialog for reporting a user: a reason, an optional note and whether
 * to also block them, sent with one [reportUser] call. The [context]
 * and, where there is one, the [messageId] go along with the report.
 */
@Composable
internal fun ReportUserDialog(
    services: AppServices,
    userId: String,
    name: String,
    context: String,
    messageId: String = "",
    onDismiss: () -> Unit,
) {
    // This scope is tied to the composition, so a send still running when the dialog leaves
    // composition is cancelled.
    val scope = rememberCoroutineScope()
    // Keeps the whole key and label pair so the label can be shown, but only the key goes to
    // reportUser. It starts at harassment, the first entry.
    var reason by remember { mutableStateOf(ReportStrings.REASONS.first()) }
    var note by remember { mutableStateOf("") }
    // Starts off, so a report blocks the user only on request.
    var block by remember { mutableStateOf(false) }

    ReportUserDialogUi(
        name = name,
        reason = reason,
        onReasonChange = { reason = it },
        note = note,
        onNoteChange = { note = it },
        block = block,
        onBlockChange = { block = it },
        onDismiss = onDismiss,
        onSend = {
            scope.launch {
                reportUser(
                    services.safety,
                    services,
                    userId,
                    name,
                    reason.first,
                    context,
                    note,
                    messageId,
                    block,
                )
            }
        },
    )
}
