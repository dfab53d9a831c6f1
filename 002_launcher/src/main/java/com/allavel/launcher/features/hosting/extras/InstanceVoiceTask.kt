package com.allavel.launcher.features.hosting.extras

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * Liga ou desliga a voz de uma instância e avisa o resultado; depois libera o
 * botão e força uma nova leitura do estado.
 */
internal suspend fun instanceVoiceTask(
    extras: ServerExtras, instance: Instance, on: Boolean,
    context: FeatureContext,
    busy: MutableState<Boolean>, revision: MutableIntState,
) {
    // A failure becomes an error notice instead of being thrown, so the reset below always runs.
    runCatching {
        extras.setInstanceVoice(
            instanceId = instance.id,
            loaderId = instance.loader.id,
            mcVersion = instance.minecraftVersion,
            instanceName = instance.name,
            enable = on,
        )
    }.onSuccess {
        // Turning voice off succeeds silently, and only enabling it shows the hint.
        if (on) {
            context.services.notifier.info(
                UiText.of(ExtrasStrings.voiceInstanceHint)
            )
        }
    }.onFailure {
        context.services.notifier.error(toUiText(it))
    }
    // This runs on success and on failure, so the button is never left busy. Bumping revision
    // forces the re-read.
    busy.value = false
    revision.value++
}
