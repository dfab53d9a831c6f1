/*
 * Runs AI support for one server. diagnose reads the server logs, prepares them with LogForAi and
 * sends them for a diagnosis, then stores both the diagnosis and the prepared lines. autoFix only
 * proceeds when it is given the fix from the stored diagnosis, and it sends those same saved
 * lines, so diagnose must succeed first. busy stays true while either call runs. installPlugin
 * does not touch busy or the stored state.
 */
package com.allavel.launcher.features.cloud.support

import com.allavel.launcher.features.cloud.CloudSupportStrings
import com.allavel.launcher.features.cloud.api.Diagnosis
import com.allavel.launcher.features.cloud.api.EnzicaApi
import com.allavel.launcher.features.cloud.api.ProposedFix
import com.allavel.launcher.features.cloud.api.ServerRef
import com.allavel.launcher.features.cloud.api.ServersApi
import com.allavel.launcher.features.cloud.ui.ActionResult
import com.allavel.launcher.features.cloud.ui.Attempt
import com.allavel.launcher.features.cloud.ui.action
import com.allavel.launcher.features.cloud.ui.actionWithApiMessage
import com.allavel.launcher.features.cloud.ui.attempt
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Logica del supporto AI per un server. La rete passa da [EnzicaApi]. */
class EnzicaServerViewModel(
    private val enzica: EnzicaApi,
    /** Per leggere i log. */
    private val servers: ServersApi,
    private val server: ServerRef,
) {
    /**
     * Null until a diagnosis succeeds. A failed diagnose leaves the previous value in place.
     */
    private val _diagnosis = MutableStateFlow<Diagnosis?>(null)
    val diagnosis: StateFlow<Diagnosis?> = _diagnosis.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /** Istantanea di log usata per la diagnosi, così l'autofix lavora su contenuto coerente. */
    private var snapshot: List<String> = emptyList()

    /** Diagnosi dei log del server; se la lettura dei log fallisce si usa una lista vuota. */
    suspend fun diagnose(): ActionResult {
        _busy.value = true
        return try {
            action {
                // 150 is passed to logs. If reading the logs fails, an empty list is used, so the
                // diagnosis still goes ahead.
                val raw = runCatching { servers.logs(server.apiId, 150) }.getOrElse { emptyList() }
                val lines = LogForAi.prepare(raw)
                _diagnosis.value = enzica.diagnose(server.uuid, lines)
                // Set only after diagnose returns, so a thrown error leaves the old diagnosis and
                // its snapshot still matched.
                snapshot = lines
            }
        } finally {
            // The finally block clears busy on errors and cancellation too.
            _busy.value = false
        }
    }

    /** Applica il fix proposto dall'ultima diagnosi, usando lo snapshot dei log registrato. */
    suspend fun autoFix(fix: ProposedFix): ActionResult {
        val d = _diagnosis.value
        // A null diagnosis gives a null fix, which never equals the non-null argument, so calling
        // this before diagnose returns the diagnose-first error.
        if (d?.fix != fix) return ActionResult.Error(
            UserFacingException(UiText.of(CloudSupportStrings.diagnoseFirst)),
        )
        _busy.value = true
        return try {
            when (val r = attempt { enzica.autoFix(server.uuid, fix, snapshot) }) {
                is Attempt.Failed -> ActionResult.Error(r.error)
                is Attempt.Ok -> when {
                    // Checked before fixed, so a result marked both ways reports the needs-Pro
                    // error.
                    r.value.requiresPro ->
                        ActionResult.Error(UserFacingException(UiText.of(CloudSupportStrings.needsPro)))
                    // When the returned title is null, the proposed fix's title is used. A null
                    // rootCause below becomes an empty string.
                    r.value.fixed ->
                        ActionResult.Done(UiText.of(CloudSupportStrings.fixed, r.value.title ?: fix.title))
                    else ->
                        ActionResult.Error(
                            UserFacingException(UiText.of(CloudSupportStrings.notFixed, r.value.rootCause ?: "")),
                        )
                }
            }
        } finally {
            _busy.value = false
        }
    }

    /** Installa un plugin sul server. */
    suspend fun installPlugin(name: String): ActionResult =
        actionWithApiMessage { enzica.installPlugin(server.uuid, name) }
}
