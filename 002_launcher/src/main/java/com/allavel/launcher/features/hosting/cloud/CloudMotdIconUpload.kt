package com.allavel.launcher.features.hosting.cloud

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.hosting.local.LocalExtrasStrings
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.UiText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * „Cloud"-Zweig des MOTD-Icons: Datei wählen, in ein Arbeitsverzeichnis übernehmen, als
 * `server-icon.png` über [CloudTransfers.uploadIcon] hochladen, die Vorschau in [iconState]
 * aktualisieren und den Erfolg melden. Das Arbeitsverzeichnis wird in jedem Fall ([finally])
 * wieder aufgeräumt. Bricht der Nutzer die Auswahl ab, passiert nichts.
 */
internal suspend fun uploadCloudMotdIcon(
    transfers: CloudTransfers,
    identifier: String,
    services: AppServices,
    lang: Language,
    iconState: MutableState<ImageBitmap?>,
) {
    // A cancelled pick returns here, before any working directory exists, so there is nothing to
    // clean up.
    val picked = withContext(Dispatchers.IO) { pickServerIconDir(lang) } ?: return
    // This sits outside the try, so if it throws, the finally block never runs.
    val dir = withContext(Dispatchers.IO) { findServerDir() }
    try {
        withContext(Dispatchers.IO) { copyIconSource(dir, picked) }
        val png = dir.resolve("server-icon.png")
        // The upload always sends the file named server-icon.png inside dir.
        transfers.uploadIcon(identifier, png)
        val bitmap = withContext(Dispatchers.IO) { loadIconBitmap(services, png) }
        // The preview and the success notice follow only a successful upload; a failure leaves the
        // old preview.
        iconState.value = bitmap
        services.notifier.info(UiText.of(LocalExtrasStrings.motdCloudSaved))
    } finally {
        withContext(Dispatchers.IO) { deleteTempDir(dir) }
    }
}
