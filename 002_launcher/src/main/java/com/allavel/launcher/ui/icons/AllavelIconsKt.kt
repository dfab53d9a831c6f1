@file:JvmName("AllavelIconsKt")

package com.allavel.launcher.ui.icons

import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** Color correcto según qué logo es (Enzica trae su tinta intrínseca). */
@Composable
fun ImageVector.iconTint(): Color =
    if (this == AllavelIcons.enzica) Color.Unspecified
    else LocalContentColor.current
