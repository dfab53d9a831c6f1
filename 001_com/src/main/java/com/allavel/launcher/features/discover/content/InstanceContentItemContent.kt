package com.allavel.launcher.features.discover.content

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.allavel.launcher.content.ContentFile
import com.allavel.launcher.content.ContentUpdate
import com.allavel.launcher.content.InstanceContent
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.shell.FeatureContext
import com.allavel.launcher.ui.theme.motionItem
import kotlinx.coroutines.CoroutineScope

/** Item content of the instance content list: one [ContentRow] per file in [items]. */
@Suppress("LongParameterList") // one item-snapshot dependency per line.
internal class InstanceContentItemContent(
    private val items: List<ContentFile>,
    private val context: FeatureContext,
    private val instance: Instance,
    private val updatesByPath: Map<String, ContentUpdate>,
    private val scope: CoroutineScope,
    private val content: InstanceContent,
    private val updateState: MutableState<UpdateCheckState>,
    private val updates: List<ContentUpdate>,
    private val locksOn: Boolean,
    private val updateTask: State<BackgroundTask?>,
    private val toDelete: MutableState<ContentFile?>,
    private val changing: MutableState<ContentFile?>,
    private val verifyOn: Boolean,
    private val sourceNames: Map<String, String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must be within items, or this throws IndexOutOfBoundsException.
        val file = items[index]
        // This is null when no update is known for this file's path.
        val update = updatesByPath[file.path]
        // Any running update task marks every row active, not only the file being updated.
        val active = updateTask.value != null
        // The file is a key, so a row whose index now holds a different file gets a fresh action.
        val fileAction =
            remember(scope, context, content, instance, file) {
                fileAction(content, instance, file, scope, context)
            }
        val deleteAction = remember(file) { fileDeleteAction(file, toDelete) }
        val changingAction = remember(file) { fileChangingAction(file, changing) }
        // This has no file key, because the action works on the whole updates list rather than
        // this row's update.
        val updateAction = remember(content, instance, updateState, updates) { fileUpdateAction(content, instance, updateState, updates) }
        // This is matched by lockKey, not path, and is re-read on every recomposition.
        val locked = instance.lockedContent.contains(file.lockKey)
        val lockAction =
            remember(scope, context, instance, file) {
                fileLockAction(context, instance, file, scope)
            }
        ContentRow(
            context,
            instance,
            file,
            update,
            active,
            fileAction,
            deleteAction,
            changingAction,
            updateAction,
            locked,
            locksOn,
            lockAction,
            verifyOn.verdictOf(sourceNames, content, file),
            itemScope.motionItem(),
        )
    }
}
