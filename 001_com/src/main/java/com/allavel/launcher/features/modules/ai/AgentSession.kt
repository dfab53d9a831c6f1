package com.allavel.launcher.features.modules.ai

import com.allavel.launcher.features.modules.host.AiQuota
import com.allavel.launcher.features.modules.runtime.HostError
import com.allavel.launcher.i18n.UiText
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.job

class AgentSession {

    private val ids = AtomicLong()

    private val _entries = MutableStateFlow<List<ChatEntry>>(emptyList())
    val entries: StateFlow<List<ChatEntry>> = _entries.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /** Dernier quota connu. */
    private val _quota = MutableStateFlow<AiQuota?>(null)
    val quota: StateFlow<AiQuota?> = _quota.asStateFlow()

    private val _yolo = MutableStateFlow(false)
    val yolo: StateFlow<Boolean> = _yolo.asStateFlow()

    /** Arrêt demandé : rien de nouveau ne démarre. */
    private val _stopping = MutableStateFlow(false)
    val stopping: StateFlow<Boolean> = _stopping.asStateFlow()

    /** Demandes d'approbation en attente, par entrée d'outil. */
    private val approvals = ConcurrentHashMap<Long, CompletableDeferred<Approval>>()

    /** Coroutines enregistrées par [cancellable] : [stop] les annule. */
    private val jobs = ConcurrentHashMap.newKeySet<Job>()

    /** Outils autorisés pour toute la session (« accorder toute la session »). */
    val sessionAllowed: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * The first id is 1.
     */
    fun nextId(): Long = ids.incrementAndGet()

    fun setYolo(enabled: Boolean) { _yolo.value = enabled }

    fun setQuota(q: AiQuota?) { _quota.value = q }

    fun add(entry: ChatEntry) = _entries.update { it + entry }

    fun replace(id: Long, transform: (ChatEntry) -> ChatEntry) = _entries.update { list ->
        list.map { if (it.id == id) transform(it) else it }
    }

    fun updateTool(id: Long, transform: (ToolChatEntry) -> ToolChatEntry) =
        replace(id) { if (it is ToolChatEntry) transform(it) else it }

    fun remove(id: Long) = _entries.update { list -> list.filterNot { it.id == id } }

    fun beginTurn(text: String, instanceName: String?) {
        // Clearing the flag first keeps an earlier stop from aborting the new turn.
        _stopping.value = false
        _busy.value = true
        add(UserChatEntry(id = nextId(), text = text, instanceName = instanceName))
    }

    fun endTurn() {
        _busy.value = false
        _stopping.value = false
        _entries.update { list ->
            list.map { e ->
                when {
                    // Ne jamais laisser un fil ou un appel « en cours » après la fin du tour.
                    e is AssistantChatEntry && e.streaming -> e.copy(streaming = false)
                    // Any call still pending when the turn ends becomes CANCELLED.
                    e is ToolChatEntry && e.status in setOf(
                        ToolStatus.PREPARING, ToolStatus.AWAITING_APPROVAL, ToolStatus.RUNNING,
                    ) -> e.copy(status = ToolStatus.CANCELLED)
                    else -> e
                }
            }
        }
    }

    /** Coupe la tâche en cours : annule les coroutines enregistrées et refuse toute approbation en attente. */
    fun stop() {
        // When idle, stop does nothing, so the stopping flag is never set outside a turn.
        if (!_busy.value) return
        _stopping.value = true
        // complete is ignored by a wait that already has an answer.
        approvals.values.forEach { it.complete(Approval.DENY) }
        jobs.forEach { it.cancel() }
    }

    fun clear() {
        stop()
        _entries.value = emptyList()
        // Session grants are cleared with the entries.
        sessionAllowed.clear()
    }

    /** Lève immédiatement si l'utilisateur a demandé l'arrêt. */
    fun checkStop() {
        if (_stopping.value) throw HostError("cancelled", "Stopped by the user")
    }

    /** Enregistre la coroutine courante comme annulable par [stop], le temps de [block]. */
    suspend fun <T> cancellable(block: suspend () -> T): T {
        // Checked before registering, so nothing new starts once stop has been requested.
        checkStop()
        return coroutineScope {
            val job = coroutineContext.job
            jobs.add(job)
            try {
                block()
            } catch (e: CancellationException) {
                // Une annulation due à l'arrêt utilisateur est signalée comme telle.
                if (_stopping.value) throw HostError("cancelled", "Stopped by the user") else throw e
            } finally {
                // Removed on every exit, so stop never cancels a finished block.
                jobs.remove(job)
            }
        }
    }

    /**
     * Attend la décision de l'utilisateur pour un appel d'outil déjà créé.
     * Enregistre d'abord l'attente, puis suspend jusqu'à la réponse.
     * Lance [ToolDeniedException] en cas de refus.
     */
    suspend fun awaitApproval(
        entryId: Long,
        tool: String,
        summary: UiText,
        details: List<UiText>,
    ) {
        checkStop()
        // Yolo mode or an earlier session grant for this tool skips the prompt, and the entry is
        // marked approved.
        val needsAsk = !_yolo.value && tool !in sessionAllowed
        when {
            !needsAsk -> updateTool(entryId) {
                it.copy(summary = summary, status = ToolStatus.RUNNING, details = details, approved = true)
            }
            else -> {
                val deferred = CompletableDeferred<Approval>()
                // The wait is registered before the entry shows AWAITING_APPROVAL, so an answer
                // sent as soon as the user sees the prompt always finds it.
                approvals[entryId] = deferred
                updateTool(entryId) {
                    it.copy(
                        summary = summary,
                        status = ToolStatus.AWAITING_APPROVAL,
                        details = details,
                    )
                }
                // If the wait is cancelled, the pending entry is dropped before rethrowing, so no
                // stale wait stays for stop or answer.
                val approval = try {
                    deferred.await()
                } catch (e: Throwable) {
                    approvals.remove(entryId)
                    throw e
                }
                approvals.remove(entryId)
                when (approval) {
                    Approval.DENY -> {
                        updateTool(entryId) {
                            // A DENY sent by stop shows as CANCELLED, and checkStop then throws
                            // HostError instead of ToolDeniedException.
                            it.copy(status = if (_stopping.value) ToolStatus.CANCELLED else ToolStatus.DENIED)
                        }
                        checkStop()
                        throw ToolDeniedException()
                    }
                    Approval.ALLOW_SESSION -> sessionAllowed.add(tool)
                    Approval.APPROVE -> Unit
                }
                updateTool(entryId) { it.copy(status = ToolStatus.RUNNING) }
            }
        }
    }

    fun answer(entryId: Long, approval: Approval) {
        // An unknown or already answered id is a no-op.
        approvals[entryId]?.complete(approval)
    }
}
