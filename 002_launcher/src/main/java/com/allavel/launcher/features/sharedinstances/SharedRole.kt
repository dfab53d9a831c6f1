/*
 * Enumerates two roles; ordinal order places OWNER before MEMBER.
 */
package com.allavel.launcher.features.sharedinstances

enum class SharedRole { OWNER, MEMBER }
