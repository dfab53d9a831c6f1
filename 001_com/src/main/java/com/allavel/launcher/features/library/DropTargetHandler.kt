/*
 * Binds an instance's id into a callback that passes each drop target to dnd.onDrop.
 */
package com.allavel.launcher.features.library

import com.allavel.launcher.instances.Instance

internal fun dropTargetHandler(
    dnd: DragSupport,
    instance: Instance,
): (Any) -> Unit {
    return { target -> dnd.onDrop(instance.id, target) }
}
