/*
 * Supplies a suspend function that returns null without suspending, in place of a text.
 */
package com.allavel.launcher.features.cloud.console

internal suspend fun nullText(): String? = null
