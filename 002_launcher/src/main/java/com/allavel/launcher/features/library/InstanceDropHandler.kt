package com.allavel.launcher.features.library

import com.allavel.launcher.instances.Instance

/** Dropping the dragged tile onto [target] passes the instance id and the target
 * to [DragSupport.onDrop]. */
private class InstanceDropHandler(
    private val dnd: DragSupport,
    private val instance: Instance,
) : (Any) -> Unit {
    override fun invoke(target: Any) {
        // Only the instance id is passed on, along with the untouched target.
        dnd.onDrop(instance.id, target)
    }
}
