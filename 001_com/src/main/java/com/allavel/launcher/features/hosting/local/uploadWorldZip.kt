/*
 * Imports a world into a server from a zip file the user picks. It follows the same flow as the
 * folder upload, but uses a file picker limited to the zip extension. Cancelling the picker
 * returns before any task starts.
 */
package com.allavel.launcher.features.hosting.local

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.allavel.launcher.core.platform.FilePickers
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Import d'un monde depuis un zip choisi par l'utilisateur. */
internal suspend fun uploadWorldZip(
    lang: Language,
    manager: LocalServerManager,
    server: LocalServer,
    context: FeatureContext,
    scope: CoroutineScope,
    busy: MutableState<String?>,
    revision: MutableIntState,
) {
    // The extension set passed to the picker holds only "zip".
    val zip = withContext(Dispatchers.IO) {
        FilePickers.openFile(LocalServerStrings.uploadWorld.resolve(lang), setOf("zip"))
    } ?: return
    // The picked zip path goes to importWorld, and the worldUploaded notice follows only after it
    // returns.
    worldsTabTask(scope, lang, busy, context, revision, LocalServerStrings.uploading) {
        manager.importWorld(server.id, zip)
        context.services.notifier.info(UiText.of(LocalServerStrings.worldUploaded))
    }
}
