/*
 * Plain data record of one member: identifier, email, role string and acceptance flag.
 */
package com.allavel.launcher.features.cloud.api

data class Member(
    val uuid: String,
    val email: String,
    val role: String,
    val accepted: Boolean,
)
