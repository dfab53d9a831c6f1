package com.allavel.launcher.features.modules.runtime

import kotlin.text.Regex

/** Permission names a module may hold. */
object Permissions {
    const val INSTANCES_READ = "instances.read"
    const val INSTANCES_WRITE = "instances.write"
    const val MODS_MANAGE = "mods.manage"
    const val LAUNCH = "launch"
    const val STORAGE = "storage"
    const val NOTIFICATIONS = "notifications"
    const val AI = "ai"

    val BASE = listOf(
        INSTANCES_READ,
        INSTANCES_WRITE,
        MODS_MANAGE,
        LAUNCH,
        STORAGE,
        NOTIFICATIONS,
        AI,
    )

    /** The permissions in the asks-first group. */
    val ASKS_FIRST = setOf(INSTANCES_WRITE, MODS_MANAGE, LAUNCH)

    /** A lowercase hostname: dot-separated labels ending in a label that starts with a letter. */
    private val HOST_RE =
        Regex("^(?=.{1,253}\$)(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z][a-z0-9-]{0,61}[a-z0-9]\$")

    /**
     * Subdomains of localhost, local and internal are refused even when they are well-formed.
     */
    fun isValidHost(host: String): Boolean =
        host.matches(HOST_RE) && !host.endsWith(".localhost") &&
            !host.endsWith(".local") && !host.endsWith(".internal")

    /** A base permission, or `http:<host>` with a valid host. */
    fun isValid(permission: String): Boolean =
        permission in BASE || (permission.startsWith("http:") && isValidHost(permission.removePrefix("http:")))
}
