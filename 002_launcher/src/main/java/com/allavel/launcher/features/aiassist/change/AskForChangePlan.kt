package com.allavel.launcher.features.aiassist.change

import androidx.compose.runtime.MutableState

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.aiassist.crashFixer
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance

import java.lang.management.ManagementFactory
import java.util.concurrent.CancellationException

/**
 * Asks for a [ChangePlan] for [request], gathering the context it needs (the loaded mods and
 * the configured/physical memory). Updates the state holders in place; always clears [asking] at the end.
 */
internal suspend fun askForChangePlan(
    services: AppServices,
    instance: Instance,
    changer: InstanceChanger,
    language: Language,
    request: MutableState<String>,
    plan: MutableState<ChangePlan?>,
    error: MutableState<UiText?>,
    asking: MutableState<Boolean>,
) {
    try {
        val mods = services.crashFixer.mods(instance)
        // The instance's own limit overrides the global default.
        val memory = instance.settings.maxMemoryMb ?: services.settings.current.defaultMaxMemoryMb
        // Null when the platform bean lacks the com.sun subtype; bytes become MiB, e.g.
        // 17179869184 / 1048576 = 16384.
        val physical = (ManagementFactory.getOperatingSystemMXBean() as? com.sun.management.OperatingSystemMXBean)
            ?.totalMemorySize?.div(1024 * 1024)
        plan.value = changer.ask(instance, mods, memory, physical, request.value, language)
    } catch (e: CancellationException) {
        // Rethrown so cancelling the coroutine is not shown as an error.
        throw e
    } catch (e: Exception) {
        error.value = e.toUiText()
    } finally {
        // Cleared on success, error and cancellation alike.
        asking.value = false
    }
}
