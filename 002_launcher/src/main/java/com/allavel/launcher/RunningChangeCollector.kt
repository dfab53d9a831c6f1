package com.allavel.launcher

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowState
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.platform.SingleInstance
import com.allavel.launcher.game.launch.LaunchCommands
import com.allavel.launcher.game.launch.RunState
import com.allavel.launcher.ui.shell.LaunchWindowPolicy
import com.allavel.launcher.ui.shell.WindowAction
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlin.jvm.internal.Ref
import org.slf4j.Logger

internal class RunningChangeCollector(
    private val previous: Ref.ObjectRef<Set<String>>,
    private val policy: LaunchWindowPolicy,
    private val services: AppServices,
    private val traySupported: Boolean?,
    private val windowState: WindowState,
    private val focusRequests: MutableSharedFlow<Unit>,
    private val log: Logger,
    private val visibleDelegate: MutableState<Boolean>,
    private val instance: SingleInstance,
    private val thisApplication: ApplicationScope,
) : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        // previous is replaced before the policy runs, so the next emission is compared with this
        // set even if the policy throws.
        val before = previous.element
        val after = value
        previous.element = after
        // traySupported must be non-null by the first running change, or the !! below throws.
        val action = policy.onRunningChanged(
            before,
            after,
            services.settings.current,
            traySupported!!,
        ) {
            // The quit check is a lambda, so the task and session counts are read when the policy
            // calls it, not up front.
            val global = services.settings.current
            LaunchWindowPolicy.quitIsSafe(
                services.tasks.tasks.value.size,
                services.launcher.sessions.value.values
                    .count { it.state.value is RunState.Preparing },
                // First effective post-exit command among the newly started instances.
                after.minus(before).firstNotNullOfOrNull { id ->
                    services.instances.get(id)?.let {
                        // Instances that no longer resolve are skipped. The result is null when
                        // none of them yields a command.
                        LaunchCommands.effective(
                            it.settings.postExitCommand,
                            global.defaultPostExitCommand,
                        )
                    }
                },
            )
        }
        when (action) {
            WindowAction.NONE -> Unit
            WindowAction.MINIMIZE -> windowState.isMinimized = true
            WindowAction.HIDE_TO_TRAY -> {
                visibleDelegate.value = false
            }
            WindowAction.RESTORE -> {
                visibleDelegate.value = true
                // tryEmit never suspends, so the focus request is dropped when the flow has no
                // room for it.
                focusRequests.tryEmit(Unit)
            }
            WindowAction.QUIT -> {
                log.info("Game started; closing the launcher (Settings › Launch behaviour)")
                quit(services, instance, thisApplication)
            }
        }
    }
}
