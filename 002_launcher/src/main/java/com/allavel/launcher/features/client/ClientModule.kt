/*
 * Value type describing one client module by icon, category and texts; beta defaults to false.
 */
package com.allavel.launcher.features.client

import androidx.compose.ui.graphics.vector.ImageVector

import com.allavel.launcher.i18n.Tr

data class ClientModule(
    val icon: ImageVector,
    val category: ModuleCategory,
    val name: Tr,
    val description: Tr,
    val beta: Boolean = false,
)
