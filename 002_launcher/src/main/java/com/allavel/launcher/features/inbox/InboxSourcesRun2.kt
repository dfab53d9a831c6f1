package com.allavel.launcher.features.inbox

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.assets.AssetsStrings
import com.allavel.launcher.core.inbox.InboxCategory
import com.allavel.launcher.core.inbox.InboxTarget
import com.allavel.launcher.core.update.UpdateState
import com.allavel.launcher.core.update.UpdateStrings
import com.allavel.launcher.features.library.InstanceTab
import com.allavel.launcher.features.settings.SettingsLinks
import com.allavel.launcher.i18n.UiText

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Alimenta a caixa de entrada a partir dos fluxos dos serviços do app. Cada
 * notificação leva um id de dedupe e substitui a anterior com o mesmo id.
 */
object InboxSources {
    /**
     * coroutineScope keeps run suspended until both collectors finish. A failure in one cancels
     * the other and is rethrown to the caller.
     */
    internal suspend fun run(services: AppServices): Unit = coroutineScope {
        val inbox = services.inbox

        // The key combines instance id and file name, so the same file removed again from the same
        // instance replaces its entry instead of adding another.
        launch { services.assets.manifestEvent.collect { e ->
            inbox.post(
                category = InboxCategory.ASSETS,
                title = UiText.of(AssetsStrings.notifyRemovedTitle, e.fileName),
                body = UiText.of(AssetsStrings.notifyRemovedBody, e.instanceName),
                target = InboxTarget.Instance(e.instanceId, InstanceTab.CONTENT.name),
                dedupeKey = "asset-removed:${e.instanceId}:${e.fileName}",
                replace = true,
            )
        } }

        // Only Available and Ready post. Both use a key built from the version alone, so going
        // from Available to Ready for one version replaces a single entry.
        launch { services.updates.state.collect { state ->
            val version = when (state) {
                is UpdateState.Available -> state.update.version
                is UpdateState.Ready -> state.update.version
                else -> return@collect
            }
            inbox.post(
                category = InboxCategory.UPDATE,
                title = UiText.of(UpdateStrings.available, version),
                target = InboxTarget.Section("settings", SettingsLinks.UPDATE),
                dedupeKey = "launcher-update:$version",
                replace = true,
            )
        } }
    }
}
