/*
 * Lists the pending addon changes and file changes as two separate string lists.
 */
package com.allavel.launcher.features.cloud.api

data class PendingChanges(val addons: List<String>, val files: List<String>)
