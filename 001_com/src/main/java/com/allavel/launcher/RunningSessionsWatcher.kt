/*
 * Watches the launcher's running-instance set for as long as the caller's coroutine lives and
 * feeds each change to a RunningChangeCollector that acts on the window and may quit.
 */
package com.allavel.launcher

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowState
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.platform.SingleInstance
import com.allavel.launcher.ui.shell.LaunchWindowPolicy
import kotlinx.coroutines.flow.MutableSharedFlow
import org.slf4j.Logger

suspend fun watchRunningSessions(
    services: AppServices,
    policy: LaunchWindowPolicy,
    traySupported: Boolean?,
    windowState: WindowState,
    focusRequests: MutableSharedFlow<Unit>,
    log: Logger,
    visibleState: MutableState<Boolean>,
    instance: SingleInstance,
    thisApplication: ApplicationScope,
): Nothing = services.launcher.running.collect(
    RunningChangeCollector(
        previous = services.launcher.running.value,
        policy = policy,
        services = services,
        traySupported = traySupported,
        windowState = windowState,
        focusRequests = focusRequests,
        log = log,
        visibleState = visibleState,
        instance = instance,
        thisApplication = thisApplication,
    ),
)
