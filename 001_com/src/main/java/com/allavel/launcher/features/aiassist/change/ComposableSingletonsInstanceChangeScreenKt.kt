package com.allavel.launcher.features.aiassist.change

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.allavel.launcher.features.aiassist.EnzicaStrings
import com.allavel.launcher.i18n.invoke

/* Placeholder de la pantalla de cambios como lambda composable compartida. */
internal val changePlaceholderText: @Composable () -> Unit = {
    Text(EnzicaStrings.changePlaceholder())
}
