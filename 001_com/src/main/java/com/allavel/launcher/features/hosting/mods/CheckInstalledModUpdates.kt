/*
 * Fetches the update results for a server's mods, stores them in updates keyed by file name, and
 * sends one error per failed provider, or a no-updates notice when nothing came back; busy is
 * cleared afterwards.
 */
package com.allavel.launcher.features.hosting.mods

import com.allavel.launcher.content.ContentProvider
import androidx.compose.runtime.MutableState
import com.allavel.launcher.content.ContentUpdate
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.checkInstalledModUpdates(
    mods: ServerMods,
    serverId: String,
    services: AppServices,
    updates: MutableState<Map<String, ContentUpdate>>,
    busy: MutableState<Boolean>,
) {
    runCatching { mods.checkUpdates(serverId) }
        .onSuccess { result ->
            updates.value = result.updates.associateBy { it.file.fileName }
            // Any provider other than MODRINTH is labeled CurseForge.
            result.failures.forEach { (provider, error) ->
                services.notifier.error(UiText.of(ServerModsStrings.updatesFailed, if (provider == ContentProvider.MODRINTH) "Modrinth" else "CurseForge") + UiText.Raw(" ") + error.toUiText())
            }
            if (result.updates.isEmpty() && result.failures.isEmpty()) {
                services.notifier.info(UiText.of(ServerModsStrings.noUpdates))
            }
        }
        .onFailure { services.notifier.error(it.toUiText()) }
    busy.value = false
}
