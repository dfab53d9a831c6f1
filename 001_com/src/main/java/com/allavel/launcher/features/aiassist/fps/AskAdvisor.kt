package com.allavel.launcher.features.aiassist.fps

import androidx.compose.runtime.MutableState

import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText

import java.util.concurrent.CancellationException

/**
 * Ask the advisor for advice. A failure is stored in [aiError]; cancellation is rethrown.
 * [asking] is cleared on every exit path.
 */
internal suspend fun askAdvisor(
    advisor: FpsAdvisor,
    facts: FpsFacts,
    causes: List<FpsCause>,
    language: Language,
    advice: MutableState<FpsAdvice?>,
    aiError: MutableState<UiText?>,
    asking: MutableState<Boolean>,
) {
    try {
        advice.value = advisor.ask(facts, causes, language)
    } catch (cancelled: CancellationException) {
        // Caught first because it is also an Exception; rethrowing lets cancellation propagate.
        throw cancelled
    } catch (failure: Exception) {
        aiError.value = failure.toUiText()
    } finally {
        // Runs on success, failure and cancellation alike, so the asking flag never stays set.
        asking.value = false
    }
}
