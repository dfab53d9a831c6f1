/*
 * Pairs each role with a role string and a fixed list of permission strings; only ADMINISTRATOR
 * uses "administrator".
 */
package com.allavel.launcher.features.cloud.api

enum class MemberRole(val role: String, val permissions: List<String>) {
    ADMINISTRATOR("administrator", listOf(
        "control:power", "console:read", "console:write",
        "files:read", "files:write", "files:delete", "backups:create",
        "backups:restore", "worlds:manage", "databases:manage", "allocations:manage",
    )),
    /**
     * DEVELOPER, MODERATOR and VIEWER share "operator", so only their permission lists tell them
     * apart.
     */
    DEVELOPER("operator", listOf(
        "control:power", "console:read", "console:write",
        "files:read", "files:write", "backups:create", "worlds:manage",
    )),
    MODERATOR("operator", listOf(
        "console:read", "console:write", "files:read",
    )),
    VIEWER("operator", listOf(
        "console:read", "files:read",
    )),
}
