package com.allavel.launcher.features.modules.runtime

import org.mozilla.javascript.ScriptableObject

/** A module's global scope and its library object. */
class ModuleScope(
    val global: ScriptableObject,
    val library: ScriptableObject,
)
