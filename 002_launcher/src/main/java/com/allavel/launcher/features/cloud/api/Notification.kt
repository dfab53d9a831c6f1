/*
 * Holds one notification: its title and body text, an unread flag, and an optional category,
 * timestamp and action link.
 */
package com.allavel.launcher.features.cloud.api

data class Notification(
    val id: String,
    val category: String?,
    val title: String,
    val body: String,
    val timestamp: String?,
    val unread: Boolean,
    val actionUrl: String?,
    val actionLabel: String?,
)
