/*
 * Classifies each account an external launcher reports as Microsoft, offline or other.
 */
package com.allavel.launcher.features.importer

enum class AccountKind {
    MICROSOFT,
    OFFLINE,
    OTHER,
}
