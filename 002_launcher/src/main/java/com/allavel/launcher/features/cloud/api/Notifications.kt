/*
 * Pairs a list of notifications with an unread count that is stored separately.
 */
package com.allavel.launcher.features.cloud.api

data class Notifications(
    val items: List<Notification>,
    val unread: Int,
)
