/*
 * Holds a name paired with its text, compared by value as a data class.
 */
package com.allavel.launcher.features.safety

data class BundleEntry(val name: String, val text: String)
