/*
 * Names the four outcomes an ItemResult can report for one instance's import.
 */
package com.allavel.launcher.features.importer

enum class ItemStatus { IMPORTED, FAILED, CANCELLED, NOT_STARTED }
