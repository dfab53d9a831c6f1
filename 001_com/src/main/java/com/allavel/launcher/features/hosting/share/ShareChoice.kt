package com.allavel.launcher.features.hosting.share

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Gibt den ausgewählten Server frei. Der gewünschte Name wird nur gesendet, wenn angemeldet und es
 * sich um Java handelt. Setzt nach Erfolg Auswahl und Namen zurück; bei einer [ShareException]
 * wird deren Fehler gespeichert.
 */
internal suspend fun shareChoice(
    controller: ShareController,
    ch: Choice,
    nameState: MutableState<String>,
    stateState: State<ShareUiState>,
    choiceState: MutableState<Choice?>,
    shareErrorState: MutableState<ShareError?>,
    busyState: MutableState<Boolean>,
) = try {
    val requestedName = shareServerName(nameState)
    // Signed-out users and Bedrock servers always share with a null name.
    val nameToSend = if (shareUiState(stateState).signedIn && ch.kind == ShareKind.JAVA) requestedName else null
    controller.share(ch.kind, ch.host, ch.port, ch.title, nameToSend)
    // Selection and name are cleared only when share returns without throwing.
    setSelectedChoice(choiceState, null)
    setShareServerName(nameState, "")
} catch (e: ShareException) {
    setShareError(shareErrorState, e.error)
} finally {
    // Busy is reset whatever the outcome, including exceptions other than ShareException.
    setShareBusy(busyState, false)
}
