package com.allavel.launcher.features.cloud.api

/**
 * A player/permission action; [wire] is the value sent for it.
 */
enum class PlayerAction(val wire: String) { OP("op"), DEOP("deop"), WHITELIST_ADD("whitelist_add"), WHITELIST_REMOVE("whitelist_remove"), BAN("ban"), UNBAN("unban"), KICK("kick") }
