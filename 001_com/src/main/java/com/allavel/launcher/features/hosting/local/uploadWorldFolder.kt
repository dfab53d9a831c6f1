/*
 * Imports a world into a server from a folder the user picks. The picker runs on the IO
 * dispatcher, and a cancelled pick ends the call quietly. Otherwise the import and its success
 * notice run inside worldsTabTask, which also gets the busy state, revision counter and uploading
 * label.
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

/** Même import, mais depuis un dossier. */
internal suspend fun uploadWorldFolder(
    lang: Language,
    manager: LocalServerManager,
    server: LocalServer,
    context: FeatureContext,
    scope: CoroutineScope,
    busy: MutableState<String?>,
    revision: MutableIntState,
) {
    // The folder picker runs on Dispatchers.IO, and its title comes from uploadWorld in the given
    // language.
    val dir = withContext(Dispatchers.IO) {
        FilePickers.openFolder(LocalServerStrings.uploadWorld.resolve(lang))
    } ?: return
    // The success notice sits after importWorld in this block, so it appears only when the import
    // returns normally.
    worldsTabTask(scope, lang, busy, context, revision, LocalServerStrings.uploading) {
        manager.importWorld(server.id, dir)
        context.services.notifier.info(UiText.of(LocalServerStrings.worldUploaded))
    }
}
