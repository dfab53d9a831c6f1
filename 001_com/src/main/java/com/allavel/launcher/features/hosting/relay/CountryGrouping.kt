/*
 * Groups connection events by their country for Kotlin's Grouping operations; an event with a null
 * country throws.
 */
package com.allavel.launcher.features.hosting.relay

import kotlin.collections.Grouping

private class CountryGrouping(private val source: Iterable<ConnectionEvent>) :
    Grouping<ConnectionEvent, String> {
    override fun sourceIterator(): Iterator<ConnectionEvent> = source.iterator()
    override fun keyOf(element: ConnectionEvent): String = element.country!!
}
