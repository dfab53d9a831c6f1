package com.allavel.launcher.features.skins

import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText

import java.util.concurrent.CancellationException

// Executa a operação da biblioteca e notifica o resultado; o cancelamento é repassado.
internal suspend fun SkinsService.libraryAction(block: suspend () -> SavedSkin) {
  try {
    val saved = block()
    // Success is announced only after block returns a SavedSkin.
    notifier.info(UiText.of(SkinsStrings.savedToLibrary, saved.name))
  } catch (e: CancellationException) {
    // CancellationException is an Exception, so it must be caught first and rethrown to keep
    // cancellation working.
    throw e
  } catch (e: Exception) {
    // Other failures are only notified and never reach the caller.
    notifier.error(e.toUiText())
  }
}
