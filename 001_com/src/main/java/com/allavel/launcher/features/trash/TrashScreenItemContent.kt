package com.allavel.launcher.features.trash

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.fillMaxWidth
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

/**
 * Draws one trash list row. The shared state holders are passed through unchanged, so the card
 * works on the same busy, reload and purge-confirmation state as the rest of the screen.
 */
private class TrashScreenItemContent(
    private val items: List<TrashEntry>,
    private val coroutineScope: CoroutineScope,
    private val services: AppServices,
    private val trash: LauncherTrash,
    private val language: Language,
    private val settings: State<LocalSettings>,
    private val busy: MutableState<Boolean>,
    private val reload: MutableState<Int>,
    private val confirmPurge: MutableState<TrashEntry?>,
) {
    @Composable
    fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // index must fall within items; an index past the end throws.
        val entry = items[index]
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors =
                CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceContainer,
                ),
        ) {
            TrashEntryCard(
                entry = entry,
                coroutineScope = coroutineScope,
                services = services,
                trash = trash,
                language = language,
                settings = settings,
                busy = busy,
                reload = reload,
                confirmPurge = confirmPurge,
            )
        }
    }
}
