package com.allavel.launcher.features.trash

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.Language
import kotlinx.coroutines.CoroutineScope

/** One card in the trash list. */
@Composable
fun LazyItemScope.TrashItemContent(
    items: List<TrashEntry>,
    index: Int,
    scope: CoroutineScope,
    services: AppServices,
    trash: LauncherTrash,
    language: Language,
    settings: State<LauncherSettings?>,
    busy: MutableState<String?>,
    reload: MutableState<Int>,
    confirmPurge: MutableState<TrashEntry?>,
) {
    // Read by index, so items must be the same list the lazy list was sized from; a shorter list
    // throws here.
    val entry = items[index]
    // The shared state goes down unchanged; this card only adds full width and the
    // surface-container colour.
    Card(
        Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
        content = {
            TrashEntryCardContent(entry, scope, services, trash, language, settings, busy, reload, confirmPurge)
        },
    )
}
