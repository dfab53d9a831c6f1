/*
 * Lists three result values, with no fields or behaviour of their own.
 */
package com.allavel.launcher.game.launch

enum class GpuPreferenceResult {
    CREATED,
    ALREADY_OURS,
    USER_VALUE
}
