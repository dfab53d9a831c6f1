/*
 * Lifecycle states of a dropped item; the dialog pills INSTALLED and DUPLICATE, and shows notes
 * only for READY.
 */
package com.allavel.launcher.features.dropinstall

enum class ItemStatus { READY, INSTALLED, DUPLICATE, REJECTED }
