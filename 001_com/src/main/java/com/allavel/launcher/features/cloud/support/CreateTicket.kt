/*
 * Submits the ticket form by reading the current value of each field state, passing them to the
 * view model's create call, showing the result through the notifier, and calling onDone only when
 * that result is ActionResult.Done.
 */
package com.allavel.launcher.features.cloud.support

import androidx.compose.runtime.MutableState
import com.allavel.launcher.features.cloud.api.ServerSummary
import com.allavel.launcher.features.cloud.ui.ActionResult
import com.allavel.launcher.features.cloud.ui.showResult
import com.allavel.launcher.ui.shell.FeatureContext

/** Liest die Formularfelder und legt ein Ticket an. */
internal suspend fun TicketsViewModel.createTicket(
    context: FeatureContext,
    onDone: () -> Unit,
    subjectState: MutableState<String>, bodyState: MutableState<String>,
    categoryState: MutableState<String>, serverState: MutableState<ServerSummary?>,
    priorityState: MutableState<String>,
) {
    // The server is optional, so no selected server passes a null id.
    val r = create(
        subjectState.value, bodyState.value,
        categoryState.value, serverState.value?.id,
        priorityState.value,
    )
    // The result is shown on both success and failure.
    context.services.notifier.showResult(r)
    // Any other result skips onDone.
    if (r is ActionResult.Done) onDone()
}
