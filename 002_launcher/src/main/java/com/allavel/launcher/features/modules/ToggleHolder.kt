package com.allavel.launcher.features.modules

/**
 * Estado de um toggle: se está marcado e a última revisão vista
 * (-1 enquanto nenhuma foi vista).
 */
private class ToggleHolder(var checked: Boolean) {
    /**
     * -1 means no revision has been seen yet.
     */
    var seenRevision: Long = -1
}
