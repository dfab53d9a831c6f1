package com.allavel.launcher.features.modwatch

import androidx.compose.runtime.MutableState
import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.testlab.testLab
import com.allavel.launcher.features.testlab.upgrade.UpgradeCheck
import com.allavel.launcher.features.testlab.upgrade.UpgradeItem
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import java.util.concurrent.CancellationException

/**
 * Résout une alternative :
 *  1. détermine l'instance cible de la vérification (version Minecraft
 *     et version du loader),
 *  2. résout le mod à partir de la `projectId` de l'alternative,
 *  3. enregistre la correction dans [UpgradeReplacements].
 * Une erreur est affichée via [onError] ; [onDone] est
 * appelé dans tous les cas.
 */
internal suspend fun resolveAlternative(
    services: AppServices,
    instance: Instance,
    check: UpgradeCheck,
    replacements: UpgradeReplacements,
    item: UpgradeItem,
    alt: Alternative,
    language: Language,
    onError: (String) -> Unit,
    onDone: () -> Unit,
) {
    try {
        // Resolution uses the instance at the checked Minecraft and loader versions.
        val target = services.testLab.upgrade.targetInstance(
            instance,
            check.minecraftVersion,
            check.loaderVersion,
        )
        val candidate = services.content.resolveRoot(
            provider = alt.provider,
            instance = target,
            type = ProjectType.MOD,
            projectId = alt.projectId,
            versionId = null,
        )
        // Keyed by the file's lockKey, the same key apply uses to swap the displayed row.
        replacements.picks[item.file.lockKey] = candidate
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops instead of being shown as an error
        // by the catch below.
        throw e
    } catch (e: Exception) {
        onError(e.toUiText().resolve(language))
    } finally {
        // Runs on success, failure and cancellation, so the resolving indicator is always cleared.
        onDone()
    }
}
