package com.allavel.launcher.features.aiassist.translate

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.allavel.launcher.features.aiassist.AiAssistStrings
import com.allavel.launcher.i18n.invoke

/**
 * Contenu du bouton « Traduire » + le libellé de sa zone d'affichage :
 * libellés UI localisés (`invoke`).
 */
internal val translateButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Outlined.Translate,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
    )
    Spacer(Modifier.width(6.dp))
    Text(AiAssistStrings.translate())
}

/**
 * Localized label for the machine-translation area, stored as a value so it can be passed directly
 * as a composable slot.
 */
internal val machineTranslationLabel: @Composable () -> Unit = {
    Text(AiAssistStrings.machineTranslation())
}

/**
 * Same 16 dp icon as in the button, without text; the null content description marks it as
 * decorative for accessibility services.
 */
internal val translateIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Translate, contentDescription = null, modifier = Modifier.size(16.dp))
}
