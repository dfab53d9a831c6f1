/*
 * Opens a file path from one API in the file editor screen, as a shell tab under the hosting
 * feature.
 */
package com.allavel.launcher.features.cloud.files

import androidx.compose.runtime.Composable
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

/** Destino de aba para abrir um caminho do sistema de arquivos (editor). */
class CloudFileEditorDestination(
    val apiId: String,
    val path: String,
    val knownSize: Long?,
    val panelOnly: Boolean = false,
) : Destination {
    override val featureId: String = "hosting"
    /**
     * Built from apiId and path, so the same path under another apiId gives a different key.
     */
    override val key: String = "hosting:cloud-file:$apiId:$path"

    @Composable
    override fun Content(context: FeatureContext) {
        // Passes every constructor value through unchanged.
        FileEditorScreen(context, apiId, path, knownSize, panelOnly)
    }
}
