/*
 * Describes whether a runtime is unused, referenced by named instances, or running.
 */
package com.allavel.launcher.features.java

sealed interface RuntimeUse {
    data object Free : RuntimeUse
    data class Referenced(val instances: List<String>) : RuntimeUse
    data object Running : RuntimeUse
}
