package com.allavel.launcher.features.hosting.local

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Arranca el export de un mundo: elige la carpeta NATIVA en IO y, con la
 * ruta en mano, lanza la tarea. Si se cancela, sale sin tocar nada.
 */
internal suspend fun startWorldExport(
    lang: Language,
    manager: LocalServerManager,
    server: LocalServer,
    w: ServerWorld,
    context: FeatureContext,
    scope: CoroutineScope,
    busy: MutableState<String?>,
    revision: MutableIntState,
) {
    // The native folder dialog runs on the IO dispatcher, off the caller's thread. A cancelled
    // pick yields null and returns before task is called, so busy and revision stay untouched.
    val dir = withContext(Dispatchers.IO) { pickExportFolder(lang) } ?: return
    worldsTabTask(scope, lang, busy, context, revision, LocalServerStrings.exporting) {
        exportWorldAndNotify(manager, server, w, dir, context)
    }
}
