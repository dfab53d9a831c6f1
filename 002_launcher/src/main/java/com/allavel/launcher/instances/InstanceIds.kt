/*
 * Validates instance id strings against one pattern.
 */
package com.allavel.launcher.instances

import kotlin.text.Regex

object InstanceIds {
    /**
     * At most 64 characters; a hyphen never comes first.
     */
    private val VALID = Regex("^[a-z0-9][a-z0-9-]{0,63}$")
    fun isValid(id: String) = VALID.matches(id)
}
