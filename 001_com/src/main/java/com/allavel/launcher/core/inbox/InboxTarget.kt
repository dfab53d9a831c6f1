/*
 * Describes where an inbox entry leads as a serializable sealed set of four target kinds, so a
 * when over it must handle each one.
 */
package com.allavel.launcher.core.inbox

import kotlinx.serialization.Serializable

@Serializable
sealed interface InboxTarget {

    /**
     * Defaulted fields may be absent from encoded input and still decode.
     */
    @Serializable
    data class Instance(
        val instanceId: String,
        val tab: String? = null
    ) : InboxTarget

    @Serializable
    data class Section(
        val featureId: String,
        val subSection: String? = null
    ) : InboxTarget

    @Serializable
    data class Link(
        val url: String
    ) : InboxTarget

    @Serializable
    data class Custom(
        val handler: String,
        val data: String = ""
    ) : InboxTarget
}
