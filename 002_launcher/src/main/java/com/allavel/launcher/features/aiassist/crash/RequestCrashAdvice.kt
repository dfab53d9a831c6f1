package com.allavel.launcher.features.aiassist.crash

import androidx.compose.runtime.MutableState
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import java.util.concurrent.CancellationException

/**
 * Asks the fixer for advice and stores either the answer or the error;
 * [asking] is cleared when done.
 */
internal suspend fun requestCrashAdvice(
    fixer: CrashFixer,
    data: CrashInput,
    language: Language,
    advice: MutableState<CrashAdvice?>,
    aiError: MutableState<UiText?>,
    asking: MutableState<Boolean>,
) {
    try {
        val answer = fixer.ask(data, language)
        advice.value = answer
    } catch (c: CancellationException) {
        // Rethrown so cancellation still propagates; otherwise the general catch would turn it
        // into an AI error.
        throw c
    } catch (e: Exception) {
        aiError.value = e.toUiText()
    } finally {
        // Runs on success, failure and cancellation, so asking never stays set.
        asking.value = false
    }
}
