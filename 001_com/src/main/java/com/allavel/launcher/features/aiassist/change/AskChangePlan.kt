package com.allavel.launcher.features.aiassist.change

import androidx.compose.runtime.MutableState
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.aiassist.crashFixer
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import com.sun.management.OperatingSystemMXBean
import java.lang.management.ManagementFactory
import java.util.concurrent.CancellationException

/** Asks for a change plan, reporting errors as a message. */
internal suspend fun askChangePlan(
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
        // The instance's own limit wins; the global default applies only when it is null.
        val memory = instance.settings.maxMemoryMb ?: services.settings.current.defaultMaxMemoryMb
        // Physical memory in MiB, when the JVM exposes it
        val physical = (ManagementFactory.getOperatingSystemMXBean() as? OperatingSystemMXBean)
            ?.totalMemorySize?.let { it / 1048576 }
        setPlan(plan, changer.ask(instance, mods, memory, physical, readRequest(request), language))
    } catch (e: CancellationException) {
        // CancellationException is an Exception, so it must be rethrown before the general catch,
        // or a cancelled coroutine would be reported as an error message instead of stopping.
        throw e
    } catch (e: Exception) {
        setError(error, e.toUiText())
    } finally {
        // Cleared on success, failure and cancellation alike, so the asking indicator never stays
        // on.
        setAsking(asking, false)
    }
}
