/*
 * Defines a fixed set of three status values, one per value.
 */
package com.allavel.launcher.content

/**
 * Reordering these constants changes their ordinals and natural sort order.
 */
enum class InstalledStatus { INSTALLED, DISABLED, UPDATE_AVAILABLE }
