package com.allavel.launcher.ui.components

// DropdownMenus register their dismiss lambda while expanded.
object OpenMenus {
    private val stack = ArrayList<() -> Unit>()

    @Synchronized
    fun register(dismiss: () -> Unit): () -> Unit {
        stack.add(dismiss)
        // The closure removes the entry that was added, so unregistering leaves other menus in
        // place.
        return { synchronized(this) { stack.remove(dismiss) } }
    }

    @Synchronized
    fun isAnyOpen(): Boolean = stack.isNotEmpty()

    // Dismiss the most recently opened menu; false when none are open
    fun dismissTop(): Boolean {
        // The dismiss lambda runs outside the lock. Its entry stays until that menu's effect
        // disposes.
        val top = synchronized(this) { stack.lastOrNull() } ?: return false
        top()
        return true
    }

    @Synchronized
    internal fun clearForTests() = stack.clear()
}
