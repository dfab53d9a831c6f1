package com.allavel.launcher.features.library

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Whether the running session of [instanceId] uses the Allavel client: true with the client, false
 * without, null while it is not known (no session yet, or the launch plan is not made yet).
 * [com.allavel.launcher.game.launch.LaunchService] sets `withClient` while preparing the launch, so it
 * is read again on every change of the session's run state.
 */
@Composable
fun rememberSessionClientMode(context: FeatureContext, instanceId: String): Boolean? {
    val sessions by context.services.launcher.sessions.collectAsState()
    val session = sessions[instanceId]
    val state = remember(session) { session?.state ?: MutableStateFlow(null) }
    state.collectAsState().value
    return session?.withClient
}
