package com.allavel.launcher.features.cloud.support

import com.allavel.launcher.features.cloud.CloudSupportStrings
import com.allavel.launcher.features.cloud.api.ChatTurn
import com.allavel.launcher.features.cloud.api.EnzicaApi
import com.allavel.launcher.features.cloud.ui.ActionResult
import com.allavel.launcher.i18n.UiText

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** ViewModel del chat Enzica AI: la conversazione resta solo in memoria. */
class EnzicaChatViewModel(
    private val api: EnzicaApi,
    private val planMode: Boolean = false,
) {
    private val _turns = MutableStateFlow<List<ChatTurn>>(emptyList())
    val turns: StateFlow<List<ChatTurn>> = _turns.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /** Avviso sotto la lista (limite raggiunto / IA disattivata), o null. */
    private val _notice = MutableStateFlow<UiText?>(null)
    val notice: StateFlow<UiText?> = _notice.asStateFlow()

    /** Server UUID opzionale, inviato insieme al chat. */
    var serverUuid: String? = null

    /** Invia la domanda e appende la risposta. Una domanda alla volta. */
    suspend fun send(text: String): ActionResult {
        // Input is trimmed and capped at 4000 characters. A blank question, or one sent while
        // busy, returns Done without adding a turn.
        val clean = text.trim().take(4000)
        if (clean.isEmpty() || _busy.value) return ActionResult.Done(null)
        _turns.value = _turns.value + ChatTurn(fromUser = true, text = clean)
        _busy.value = true
        _notice.value = null
        return try {
            if (planMode) {
                // La lista di partenza si legge prima della chiamata.
                _turns.value = _turns.value + ChatTurn(fromUser = false, text = api.planAssistant(_turns.value))
            } else {
                // The list sent already ends with the new user question.
                val result = api.chat(_turns.value, serverUuid)
                when {
                    result.limitReached ->
                        _notice.value = UiText.of(CloudSupportStrings.limitReached)
                    result.disabled ->
                        _notice.value = UiText.of(CloudSupportStrings.disabledAi)
                }
                // A blank reply adds no turn, so a notice can show without an assistant message.
                if (result.text.isNotBlank()) {
                    _turns.value = _turns.value + ChatTurn(fromUser = false, text = result.text)
                }
            }
            ActionResult.Done(null)
        } catch (t: CancellationException) {
            // Cancellation is rethrown so the caller's coroutine still stops; busy is still reset
            // in finally.
            throw t
        } catch (t: Throwable) {
            ActionResult.Error(t)   // la domanda già inviata resta in chat
        } finally {
            _busy.value = false
        }
    }

    /** Azzera la conversazione. */
    fun clear() {
        // Busy is left alone, so a send still in progress appends its reply after the clear.
        _turns.value = emptyList()
        _notice.value = null
    }
}
