package com.allavel.launcher

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowState
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.platform.SingleInstance
import com.allavel.launcher.ui.shell.LaunchWindowPolicy
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlin.jvm.internal.Ref
import org.slf4j.Logger

internal class RunningWatcher(
    private val services: AppServices,
    private val policy: LaunchWindowPolicy,
    private val traySupported: Boolean?,
    private val windowState: WindowState,
    private val focusRequests: MutableSharedFlow<Unit>,
    private val log: Logger,
    private val visibleDelegate: MutableState<Boolean>,
    private val instance: SingleInstance,
    private val thisApplication: ApplicationScope,
) {
    /**
     * The Ref is shared with the collector, which replaces its set on each emission. This suspends
     * for as long as the collection runs.
     */
    suspend fun watch() {
        // Seeded with the current running set, so the first collected value is compared with what
        // was already running. Instances already running then don't count as newly started.
        val previous = Ref.ObjectRef<Set<String>>()
        previous.element = services.launcher.running.value
        services.launcher.running.collect(
            RunningChangeCollector(
                previous,
                policy,
                services,
                traySupported,
                windowState,
                focusRequests,
                log,
                visibleDelegate,
                instance,
                thisApplication,
            ),
        )
    }
}
