package com.allavel.launcher.features.modpacks

import com.allavel.launcher.core.tasks.TaskProgress
import com.allavel.launcher.features.modpacks.install.stage
import com.allavel.launcher.features.modpacks.share.ShareInfo
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.Formatters
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Descarga el pack compartido a la carpeta de trabajo y lo pasa al instalador. El SHA-256 guardado, si no
 * está vacío, se entrega a la descarga.
 */
internal suspend fun ModpackServices.installSharedPack(
    info: ShareInfo?,
    code: String,
    progress: TaskProgress,
): Instance {
    // An info the caller already has is reused; only null triggers a lookup by code.
    val meta = info ?: shares.info(code)
    // The random UUID keeps two downloads of the same code from sharing one file.
    val archive = workDir.resolve("share-$code-${UUID.randomUUID()}.pack")
    try {
        // A blank SHA-256 becomes null, so no hash is handed to the download.
        shares.download(code, archive, meta.sha256.takeIf { it.isNotBlank() }) { received ->
            progress.report(null, message = UiText.of(ModpacksStrings.downloadingPack, Formatters.bytes(received)))
        }
        // A blank title becomes a null name.
        return installer.install(
            archive = archive,
            format = formatOf(archive),
            name = meta.title.takeIf { it.isNotBlank() },
            onStage = progress::stage,
        )
    } finally {
        // El archivo temporal se borra tanto si la instalación sale bien como si falla.
        withContext(Dispatchers.IO) { Files.deleteIfExists(archive) }
    }
}
