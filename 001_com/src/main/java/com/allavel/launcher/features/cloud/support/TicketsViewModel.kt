/*
 * Tracks the support ticket list and the thread of one selected ticket, and sends new tickets and
 * replies through the support API. Selecting an id stores it in the open state and reloads the
 * thread loader, whose block reads that stored id, so the id must be set before the thread loads.
 * Creating a ticket or replying reloads the affected loaders after the API call, whether that call
 * succeeded or not.
 */
package com.allavel.launcher.features.cloud.support

import com.allavel.launcher.features.cloud.CloudSupportStrings
import com.allavel.launcher.features.cloud.api.SupportApi
import com.allavel.launcher.features.cloud.api.Ticket
import com.allavel.launcher.features.cloud.api.TicketThread
import com.allavel.launcher.features.cloud.ui.ActionResult
import com.allavel.launcher.features.cloud.ui.Attempt
import com.allavel.launcher.features.cloud.ui.Loader
import com.allavel.launcher.features.cloud.ui.action
import com.allavel.launcher.features.cloud.ui.attempt
import com.allavel.launcher.features.cloud.ui.toAction
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Support tickets. Selecting a ticket reloads its thread; refreshing is done
 * through [tickets]/[thread] reloads, and a reply reloads both.
 */
class TicketsViewModel(
    private val api: SupportApi,
    scope: CoroutineScope,
) {
    val tickets: Loader<List<Ticket>> = Loader(scope) { api.tickets() }

    private val _open = MutableStateFlow<String?>(null)
    val open: StateFlow<String?> = _open.asStateFlow()

    val thread: Loader<TicketThread> = Loader(scope) {
        // Throws when no ticket is open; select reloads only for a non-null id, and reply returns
        // before loading when none is open.
        api.thread(_open.value ?: error("no ticket"))
    }

    fun select(id: String?) {
        _open.value = id
        // Clearing with null triggers no reload, since the thread block would throw without an id.
        if (id != null) thread.reload()
    }

    suspend fun create(
        subject: String,
        body: String,
        category: String,
        serverId: Long?,
        priority: String,
    ): ActionResult {
        // Blank input is rejected before any network call; when both fields are blank, the subject
        // error is the one returned.
        if (subject.isBlank() || body.isBlank()) {
            return ActionResult.Error(
                UserFacingException(UiText.of(if (subject.isBlank()) CloudSupportStrings.subject else CloudSupportStrings.message)),
            )
        }
        val attempt = attempt { api.create(subject, body, category, serverId, priority) }
        // The list reloads even when creation failed; only a successful create opens the new
        // ticket, which then loads its thread.
        tickets.load()
        if (attempt is Attempt.Ok) select(attempt.value.id)
        return attempt.toAction { UiText.of(CloudSupportStrings.ticketCreated) }
    }

    suspend fun reply(text: String): ActionResult {
        // With no open ticket, or with blank text, this returns Done(null) without calling the
        // API.
        val id = _open.value ?: return ActionResult.Done(null)
        if (text.isBlank()) return ActionResult.Done(null)
        val result = action(UiText.of(CloudSupportStrings.replySent)) {
            api.reply(id, text)
        }
        // Both loaders reload whether the reply succeeded or failed, and the reply's result is
        // returned only after those loads.
        thread.load()
        tickets.load()
        return result
    }
}
