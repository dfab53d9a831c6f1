package com.allavel.launcher.features.collections

import androidx.compose.runtime.MutableState

import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText

import java.util.concurrent.CancellationException

/** Loads a Modrinth collection from a pasted collection link. */
private suspend fun lookUpCollectionLink(
    account: ModrinthAccount,
    link: String,
    picked: MutableState<Picked?>,
    linkError: MutableState<UiText?>,
    opening: MutableState<Boolean>,
) {
    try {
        val collection = account.collection(link)
        picked.value = Picked.Collection(collection)
    } catch (e: CancellationException) {
        // Rethrown so cancelling the coroutine is not caught below and shown as a link error.
        throw e
    } catch (e: Exception) {
        linkError.value = e.toUiText()
    }
    // Cleared after success or error, but not when cancelled, since this is not in a finally
    // block.
    opening.value = false
}
