@file:JvmName("AllavelIconsKt")

package com.allavel.launcher.ui.icons

import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * El icono de Enzica trae sus propios colores, así que devuelve `Color.Unspecified`
 * para no teñirse. Los demás iconos siguen `LocalContentColor`.
 */
@Composable
fun ImageVector.iconTint(): Color =
    if (this === AllavelIcons.enzica) Color.Unspecified else LocalContentColor.current
