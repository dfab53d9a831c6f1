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

/**
 * Implements the item content function type, so one object can serve as the lazy list's per-index
 * content, with all inputs taken from the constructor.
 */
internal class InstanceContentItemContent4(
    private val items: List<ContentFile>,
    private val context: FeatureContext,
    private val instance: Instance,
    private val updatesByPath: Map<String, ContentUpdate>,
    private val scope: CoroutineScope,
    private val content: InstanceContent,
    private val updateState: MutableState<UpdateState>,
    private val updates: List<ContentUpdate>,
    private val locksOn: Boolean,
    private val updateTask: State<Any?>,
    private val toDelete: MutableState<ContentFile?>,
    private val changing: MutableState<ContentFile?>,
    private val verifyOn: Boolean,
    private val sourceNames: Map<String, String>,
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * Each callback is remembered with its own keys, so a new lambda is built only when one of
     * those keys changes.
     */
    @Composable
    override fun invoke(item: LazyItemScope, index: Int) {
        // index must lie within items, or this throws IndexOutOfBoundsException.
        val file = items[index]
        // update is null when no entry matches file.path. updating is true whenever updateTask
        // holds any value, and reading it here recomposes the row when it changes.
        ContentRow(
            context = context,
            instance = instance,
            file = file,
            update = updatesByPath[file.path],
            updating = updateTask.value != null,
            onToggle = remember(scope, context, content, instance, file) { InstanceContentLambda1(content, instance, file, scope, context) },
            onDelete = remember(file) { InstanceContentLambda2(file, toDelete) },
            onChange = remember(file) { InstanceContentLambda3(file, changing) },
            onUpdate = remember(content, instance, updateState, updates) { InstanceContentLambda4(content, instance, updates, updateState) },
            locked = file.lockKey in instance.lockedContent,
            locksOn = locksOn,
            onToggleLock = remember(scope, context, instance, file) { InstanceContentLambda5(context, instance, file, scope) },
            verdict = verdictOf(verifyOn, sourceNames, content, file),
            modifier = item.motionItem(),
        )
    }
}
