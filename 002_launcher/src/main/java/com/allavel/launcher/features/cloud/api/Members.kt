/*
 * Pairs the member list with a flag saying whether members can be managed.
 */
package com.allavel.launcher.features.cloud.api

data class Members(
    val members: List<Member>,
    val canManage: Boolean,
)
