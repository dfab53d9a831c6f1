package com.allavel.launcher

import androidx.compose.runtime.MutableState
import com.allavel.launcher.ui.shell.LaunchWindowPolicy
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Same as ShowWindowAction: it calls show() with the same three arguments.
 */
private class TrayShowWindowAction(
    private val policy: LaunchWindowPolicy,
    private val focusRequests: MutableSharedFlow<Unit>,
    private val visibleDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        show(policy, focusRequests, visibleDelegate)
    }
}
