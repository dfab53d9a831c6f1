package com.allavel.launcher.features.modules.runtime

import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.Scriptable

/**
 * Script object that resolves `launcher` to [launcherValue] once it is set,
 * falling back to the regular property lookup otherwise.
 */
class AllavelRoot : NativeObject() {
    /**
     * Volatile, so a value assigned on another thread is visible to later property lookups.
     */
    @Volatile
    internal var launcherValue: Any? = null

    override fun get(name: String, start: Scriptable): Any? =
        if (name == "launcher" && launcherValue != null) launcherValue else super.get(name, start)

    override fun getClassName(): String = "Object"
}
