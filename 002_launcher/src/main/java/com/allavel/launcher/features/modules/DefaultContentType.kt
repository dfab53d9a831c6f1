/*
 * Returns null for every item, so no content type gets assigned.
 */
package com.allavel.launcher.features.modules

@Suppress("NOTHING_TO_INLINE")
internal inline fun defaultContentType(item: Any?): Nothing? = null
