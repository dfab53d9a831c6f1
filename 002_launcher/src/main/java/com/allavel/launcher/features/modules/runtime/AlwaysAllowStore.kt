/*
 * Looks up and records permission grants keyed by module id, dev flag and permission name.
 */
package com.allavel.launcher.features.modules.runtime

interface AlwaysAllowStore {
    fun isAlwaysAllowed(moduleId: String, dev: Boolean, permission: String): Boolean
    fun setAlwaysAllowed(moduleId: String, dev: Boolean, permission: String)
}
