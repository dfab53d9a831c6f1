/*
 * Runs one advice request and stores its result in Compose state: advice on success, aiError on
 * failure, asking cleared either way.
 */
package com.allavel.launcher.features.aiassist.crash

import androidx.compose.runtime.MutableState
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import java.util.concurrent.CancellationException

/** Ask [fixer] for advice, recording the outcome in [advice] / [aiError] and clearing [asking]. */
internal suspend fun askForAdvice(
    fixer: CrashFixer,
    data: CrashInput,
    language: Language,
    advice: MutableState<CrashAdvice?>,
    aiError: MutableState<UiText?>,
    asking: MutableState<Boolean>,
) {
    try {
        advice.value = fixer.ask(data, language)
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown, not shown as an error, so the coroutine still stops; finally
        // still clears asking.
        throw cancelled
    } catch (ex: Exception) {
        aiError.value = ex.toUiText()
    } finally {
        asking.value = false
    }
}
