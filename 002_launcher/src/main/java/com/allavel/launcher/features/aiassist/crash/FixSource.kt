/*
 * Names the two origins that a FixPreview's details can come from.
 */
package com.allavel.launcher.features.aiassist.crash

enum class FixSource {
    INSTALLED_FILE,
    MODRINTH,
}
