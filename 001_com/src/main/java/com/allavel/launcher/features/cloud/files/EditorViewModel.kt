/*
 * Holds the editor state for one remote file on one server and exposes it as read-only flows. load
 * checks a size known in advance, reads at most the edit limit as text through the backend, and
 * ends in Ready, Refused or Failed. save marks saving for its whole run and, on success, replaces
 * the Ready text so the saved text becomes the new baseline.
 */
package com.allavel.launcher.features.cloud.files

import com.allavel.launcher.features.cloud.CloudFilesStrings
import com.allavel.launcher.features.cloud.api.FilesBackend
import com.allavel.launcher.features.cloud.api.RemotePaths
import com.allavel.launcher.features.cloud.ui.ActionResult
import com.allavel.launcher.features.cloud.ui.Attempt
import com.allavel.launcher.features.cloud.ui.attempt
import com.allavel.launcher.i18n.UiText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** State of the text editor for one remote file: load (refusing large or binary files) and save. */
class EditorViewModel(
    private val api: FilesBackend,
    private val serverId: String,
    private val path: String,
) {
    sealed interface State {
        data object Loading : State
        data class Failed(val error: Throwable) : State
        data class Refused(val reason: UiText) : State
        data class Ready(val original: String) : State
    }

    private val _state = MutableStateFlow<State>(State.Loading)
    val state: StateFlow<State> = _state.asStateFlow()

    private val _saving = MutableStateFlow(false)
    val saving: StateFlow<Boolean> = _saving.asStateFlow()

    /** Loads the file, refusing it when [knownSize] is over the edit limit or the text looks binary. */
    suspend fun load(knownSize: Long?) {
        // Long.MAX_VALUE is skipped the same as null, so such a size goes on to the read, which is
        // itself capped at MAX_EDIT_BYTES.
        if (knownSize != null && knownSize != Long.MAX_VALUE && knownSize > EditorRules.MAX_EDIT_BYTES) {
            // The limit is shown in whole MiB by integer division, so a limit of 1.5 MiB would
            // display as 1.
            _state.value = State.Refused(UiText.of(CloudFilesStrings.tooLargeToEdit, EditorRules.MAX_EDIT_BYTES / (1024 * 1024)))
            return
        }
        _state.value = State.Loading
        _state.value = try {
            val text = api.readText(serverId, path, EditorRules.MAX_EDIT_BYTES)
            if (EditorRules.looksBinary(text)) State.Refused(UiText.of(CloudFilesStrings.binaryFile)) else State.Ready(text)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            State.Failed(e)
        }
    }

    suspend fun retry(knownSize: Long?) = load(knownSize)

    /** Writes [text]; on success it becomes the new original. A pending write is applied when the server wakes. */
    suspend fun save(text: String): ActionResult {
        _saving.value = true
        try {
            return when (val r = attempt { api.writeText(serverId, path, text) }) {
                is Attempt.Failed -> ActionResult.Error(r.error)
                is Attempt.Ok -> {
                    // Replacing original with the written text lets the editor compare later edits
                    // against what is now on the server.
                    _state.value = State.Ready(text)
                    val name = RemotePaths.name(path)
                    // A true value from writeText selects the savedOnWake message instead of
                    // saved; both show only the file name.
                    ActionResult.Done(UiText.of(if (r.value) CloudFilesStrings.savedOnWake else CloudFilesStrings.saved, name))
                }
            }
        } finally {
            // In finally so the saving flag clears even when the write throws.
            _saving.value = false
        }
    }
}
