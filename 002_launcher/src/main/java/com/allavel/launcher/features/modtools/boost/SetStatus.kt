/*
 * Fixed two-state outcome: APPLIED for complete application, PARTIAL otherwise; no further states
 * exist.
 */
package com.allavel.launcher.features.modtools.boost

enum class SetStatus { APPLIED, PARTIAL }
