/*
 * Defines top-level composable lambdas that draw one localized text label and four outlined
 * Material icons; as top-level values, each lambda is built once and the same instance is reused
 * wherever it is passed.
 */
package com.allavel.launcher.features.modsets

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.allavel.launcher.i18n.invoke

val saveNewLabel: @Composable () -> Unit = {
    Text(ModSetStrings.saveNew())
}
/**
 * Draws the same Save icon as saveIcon, and like the other icons here passes a null
 * contentDescription, so accessibility services get no label for it.
 */
val saveNewIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Save, contentDescription = null)
}
val saveIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Save, contentDescription = null)
}
val editIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Edit, contentDescription = null)
}
val deleteIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.DeleteOutline, contentDescription = null)
}
