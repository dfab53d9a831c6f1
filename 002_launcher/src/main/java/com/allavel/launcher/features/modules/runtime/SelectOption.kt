/*
 * One entry in a SelectNode's option list, pairing a value with a label.
 */
package com.allavel.launcher.features.modules.runtime

data class SelectOption(val value: String, val label: String)
