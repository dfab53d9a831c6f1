/*
 * Closed set of four skip causes: installed, conflict, missing version, not needed.
 */
package com.allavel.launcher.features.modtools.boost

enum class SkipReason { INSTALLED, CONFLICT, NO_VERSION, NOT_NEEDED }
