/*
 * Lets the user pick a server icon on the IO dispatcher, stores it, and bumps a revision counter
 * so icon readers reload; failures reach the notifier.
 */
package com.allavel.launcher.features.hosting.local

import androidx.compose.runtime.MutableIntState
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickAndSetServerIcon(
    lang: Language,
    manager: LocalServerManager,
    server: LocalServer,
    revision: MutableIntState,
    context: FeatureContext,
) {
    // A null pick ends the call with no change and no message.
    val picked = withContext(Dispatchers.IO) { pickServerIcon(lang) } ?: return
    runCatching { withContext(Dispatchers.IO) { setServerIcon(manager, server, picked) } }
        .onSuccess { revision.intValue++ }
        .onFailure { context.services.notifier.error(it.toUiText()) }
}
