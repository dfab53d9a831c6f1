package com.allavel.launcher.features.inbox

import com.allavel.launcher.core.inbox.InboxRules
import com.allavel.launcher.core.inbox.InboxTarget
import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.features.library.InstanceDestination
import com.allavel.launcher.features.settings.SettingsFeature
import com.allavel.launcher.features.settings.open
import com.allavel.launcher.ui.shell.FeatureContext
import com.allavel.launcher.ui.shell.isShown

import java.util.concurrent.ConcurrentHashMap

/**
 * Traduz alvos da caixa em navegação com guarda: um destino cujo feature sumiu
 * ou não está visível não faz nada.
 *
 * Targets `Custom` são despachados por um handler registrado aqui (handler →
 * ação).
 */
object InboxTargets {
    /**
     * A concurrent map lets register and open run on different threads without extra locking.
     */
    private val handlers = ConcurrentHashMap<String, (FeatureContext, data: String) -> Unit>()

    /**
     * Registra a ação de um handler de `Custom`. Regravar o mesmo handler
     * substitui a ação (último registro vence).
     */
    fun register(handler: String, open: (FeatureContext, data: String) -> Unit) {
        handlers[handler] = open
    }

    /**
     * Every branch does nothing when its target no longer resolves.
     */
    internal fun open(context: FeatureContext, target: InboxTarget) {
        when (target) {
            is InboxTarget.Custom -> handlers[target.handler]?.invoke(context, target.data)
            is InboxTarget.Link -> if (InboxRules.safeLink(target.url)) {
                runCatching { DesktopIntegration.openUrl(target.url) } // falha ao abrir: ignorada em silêncio
            }
            is InboxTarget.Instance -> {
                // An instance deleted after the entry was posted is skipped, so no destination is
                // pushed for a missing id.
                if (context.services.instances.get(target.instanceId) != null) {
                    context.navigator.push(InstanceDestination(target.instanceId, target.tab))
                }
            }
            is InboxTarget.Section -> {
                val feature = context.navigator.feature(target.featureId) ?: return
                // A feature that exists but is hidden under the current settings is ignored too.
                if (!feature.isShown(context.services.settings.current)) return
                // Only the settings feature uses subSection. Any other feature just has its
                // section selected.
                if (target.featureId == SettingsFeature.id && target.subSection != null) {
                    SettingsFeature.open(context.navigator, target.subSection)
                } else {
                    context.navigator.selectSection(target.featureId)
                }
            }
        }
    }
}
