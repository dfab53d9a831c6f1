package com.allavel.launcher.features.perf

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.Notifier
import com.allavel.launcher.core.UserMessage
import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.i18n.UiText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Driver-warning policy; notifications are shipped through [Notifier].
 *
 * Detection runs in the background. Notification policy:
 * - a launch-time warning is shown at most ONCE per app session; subsequent launches stay quiet;
 * - post-crash notifications are NOT gated.
 * An adapter the user dismissed is never warned about again.
 */
class GpuDriverCheck(private val services: AppServices) {

    /** Detected adapters; null until background detection completes. */
    private val _adapters = MutableStateFlow<List<GpuAdapter>?>(null)
    val adapters: StateFlow<List<GpuAdapter>?> = _adapters.asStateFlow()

    private val detecting = AtomicBoolean(false)

    /** True once the launch-time warning has been shown in this app session. */
    private val warnedThisRun = AtomicBoolean(false)

    /** Driver warnings for the detected adapters, excluding dismissed ones. */
    fun warnings(): List<DriverWarning> {
        val ignored = services.settings.current.performance.ignoredGpuDrivers
        // Dismissed keys are read on each call, so ignore() takes effect on the next check.
        return GpuDriverRules.assess(_adapters.value.orEmpty(), LocalDate.now())
            .filter { it.adapter.ignoreKey !in ignored }
    }

    /** Start detection once, in the background (safe to call repeatedly). */
    fun detectOnce() {
        // The flag is never reset, so detection starts at most once per instance, and repeated
        // calls never retry it.
        if (!detecting.compareAndSet(false, true)) return
        services.scope.launch(Dispatchers.IO) {
            _adapters.value = GpuDrivers.detect(services.platform.os)
        }
    }

    /**
     * The launch-time warning text for the first remaining warning, or null. If detection has not
     * finished yet, it is started and the notification is shown once it completes.
     */
    fun beforeLaunch(): String? {
        if (_adapters.value == null) {
            detectOnce() // start detection and notify once adapters are known
            // Waits for the first non-null adapter list, then notifies; the current launch gets no
            // warning text.
            services.scope.launch {
                adapters.first { it != null }
                notifyOnce()
            }
            return null
        }
        notifyOnce()
        // The text is returned on every launch, even after the session's single notification has
        // been shown.
        return warningText(warnings().firstOrNull())
    }

    private fun warningText(warning: DriverWarning?): String? = warning?.let {
        ("Graphics driver: ${it.adapter.name} ${it.adapter.driverVersion ?: ""} " +
            "(${it.problem.name.lowercase()})").trim()
    }

    private fun notifyOnce() {
        val warning = warnings().firstOrNull() ?: return
        // The once-per-session slot is used only when a warning exists, so an empty list leaves it
        // free. The atomic swap stops the waiting coroutine and a later launch from both
        // notifying.
        if (warnedThisRun.compareAndSet(false, true)) notify(warning, crashed = null)
    }

    /**
     * A reactive message after a GPU/OpenGL crash. Fired on every crash (not gated by the
     * once-per-session flag).
     */
    fun afterGlCrash(instanceName: String) {
        detectOnce()
        // Uses a "?" placeholder when no adapter has a known vendor, or when detection has not
        // finished yet.
        val active = _adapters.value.orEmpty().firstOrNull { it.vendor != GpuVendor.OTHER }
            ?: GpuAdapter(name = "?", vendor = GpuVendor.OTHER, driverVersion = null, driverDate = null)
        notify(DriverWarning(active, DriverProblem.GENERIC), crashed = instanceName)
    }

    private fun notify(warning: DriverWarning, crashed: String?) {
        val a = warning.adapter
        val text = when {
            crashed != null -> UiText.of(PerfStrings.gpuCrash, crashed)
            warning.problem == DriverProblem.GENERIC -> UiText.of(PerfStrings.gpuGeneric, a.name)
            warning.problem == DriverProblem.SOFTWARE -> UiText.of(PerfStrings.gpuSoftware, a.name)
            else -> UiText.of(PerfStrings.gpuOutdated, a.name, a.driverDate?.toString().orEmpty())
        }
        val page = warning.driverPage
        services.notifier.show(
            UserMessage(
                text = text,
                isError = true,
                action = page?.let {
                    // Keeps a failure to open the driver page from propagating out of the action.
                    UserMessage.Action(UiText.of(PerfStrings.gpuDriverPage)) { runCatching { DesktopIntegration.openUrl(it) } }
                },
                sticky = true,
            ),
        )
    }

    /** Persist "don't warn me again" for [adapter]. */
    fun ignore(adapter: GpuAdapter) {
        services.settings.update { s ->
            s.copy(performance = s.performance.copy(ignoredGpuDrivers = s.performance.ignoredGpuDrivers + adapter.ignoreKey))
        }
    }
}
