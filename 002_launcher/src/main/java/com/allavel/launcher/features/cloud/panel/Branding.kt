/*
 * Bundles a message-of-the-day text with an optional icon URL and a separate icon flag.
 */
package com.allavel.launcher.features.cloud.panel

data class Branding(val motd: String, val iconUrl: String?, val hasIcon: Boolean)
