/*
 * Lists the three origins that server listings can come from.
 */
package com.allavel.launcher.features.servers

enum class ServerSource { MODRINTH, ANYSERVER, FAVORITE }
