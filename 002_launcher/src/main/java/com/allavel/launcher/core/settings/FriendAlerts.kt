package com.allavel.launcher.core.settings

/**
 * Vilka vänner som ger notiser: inga, favoriter eller alla.
 */
enum class FriendAlerts { OFF, FAVORITES, ALL }
