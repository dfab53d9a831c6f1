/*
 * Reacts to changes in the set of running instance ids by asking the launch policy what the window
 * should do. The action is then applied. The collector keeps the previous set as mutable state so
 * each emission is compared with the one before it. The policy gets a lazy quitIsSafe check that
 * counts background tasks and sessions still preparing. The check also looks up a post-exit
 * command for newly started instances. The outcome may minimize the window, hide it to the tray,
 * restore it and emit a focus request, or quit the application.
 */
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
import org.slf4j.Logger

class RunningChangeCollector(
    private var previous: Set<String>,
    private val policy: LaunchWindowPolicy,
    private val services: AppServices,
    private val traySupported: Boolean?,
    private val windowState: WindowState,
    private val focusRequests: MutableSharedFlow<Unit>,
    private val log: Logger,
    private val visibleState: MutableState<Boolean>,
    private val instance: SingleInstance,
    private val thisApplication: ApplicationScope,
) : FlowCollector<Set<String>> {
    override suspend fun emit(current: Set<String>) {
        // The stored set is replaced before the policy runs. For example, with previous {a} and
        // current {a, b}, before is {a}, previous becomes {a, b}, and current minus before is {b}.
        val before = previous
        previous = current
        when (
            policy.onRunningChanged(
                previous = before,
                current = current,
                settings = services.settings.current,
                traySupported = traySupported!!,
                quitIsSafe = {
                    val global = services.settings.current
                    // Safe only with no background tasks, no session still preparing and
                    // no post-exit command for the newly started instances.
                    LaunchWindowPolicy.quitIsSafe(
                        services.tasks.tasks.value.size,
                        services.launcher.sessions.value.values.count { it.state.value is RunState.Preparing },
                        (current - before).firstNotNullOfOrNull { id ->
                            services.instances.get(id)?.let {
                                LaunchCommands.effective(
                                    it.settings.postExitCommand,
                                    global.defaultPostExitCommand,
                                )
                            }
                        },
                    )
                },
            )
        ) {
            WindowAction.NONE -> Unit
            WindowAction.MINIMIZE -> windowState.isMinimized = true
            WindowAction.HIDE_TO_TRAY -> visibleState.value = false
            WindowAction.RESTORE -> {
                visibleState.value = true
                // tryEmit does not suspend, and its result is ignored.
                focusRequests.tryEmit(Unit)
            }
            WindowAction.QUIT -> {
                log.info("Game started; closing the launcher (Settings › Launch behaviour)")
                // exitApplication is passed as a function reference, so quit decides when the
                // application exits.
                quit(services, instance, thisApplication::exitApplication)
            }
        }
    }
}
