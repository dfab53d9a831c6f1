package com.allavel.launcher.features.modsets

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.allavel.launcher.i18n.invoke

@Composable
private fun saveNewText() = Text(ModSetStrings.saveNew())

/**
 * Null contentDescription marks the icon as decorative, so accessibility services announce nothing
 * for it; any spoken label has to come from nearby text.
 */
@Composable
private fun saveIcon() =
    Icon(Icons.Outlined.Save, contentDescription = null)

@Composable
private fun saveIconSecond() =
    Icon(Icons.Outlined.Save, contentDescription = null)

@Composable
private fun editIcon() = Icon(Icons.Outlined.Edit, contentDescription = null)

@Composable
private fun deleteIcon() = Icon(Icons.Outlined.DeleteOutline, contentDescription = null)
