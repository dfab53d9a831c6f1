package com.allavel.launcher.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.allavel.launcher.features.library.rememberSessionClientMode
import com.allavel.launcher.game.client.ClientStrings
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.icons.iconTint
import com.allavel.launcher.ui.theme.extended

// Libellé d'une entrée du tiroir, dans la langue courante.
@Composable
private fun drawerEntryLabel(feature: Feature) {
    Text(feature.label(LocalLanguage.current), style = MaterialTheme.typography.labelLarge)
}

// Icône d'une entrée du tiroir : la variante « sélectionnée » quand l'entrée est active.
@Composable
private fun drawerEntryIcon(
    selected: Boolean,
    feature: Feature,
) {
    // The tint is derived from the same icon that is drawn, so the selected variant gets its own
    // tint.
    Icon(
        if (selected) feature.selectedIcon else feature.icon,
        contentDescription = null,
        tint = iconTint(if (selected) feature.selectedIcon else feature.icon),
    )
}

/**
 * One row per running instance: an accent dot, then the instance name over the session's
 * client-mode label.
 */
@Composable
private fun runningGameRow(
    instance: Instance,
    context: FeatureContext,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The circle is clipped to an 8dp square, filled with the theme accent colour.
        Box(
            Modifier
                .size(8.dp)
                .background(MaterialTheme.extended.accent, CircleShape),
        )
        Spacer(Modifier.width(10.dp))
        Column {
            // One line with an ellipsis keeps long instance names from making the row taller.
            Text(
                instance.name,
                style = MaterialTheme.typography.labelLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Le libellé dit si la session tourne avec le client Allavel ; rien n'est affiché
            // tant que le mode de la session n'est pas connu.
            val withClient = rememberSessionClientMode(context, instance.id)
            // While the mode is unknown the row shows only the name, so its height may change once
            // the mode arrives.
            if (withClient != null) {
                val count = if (withClient) ClientStrings.modeClient() else ClientStrings.modePlain()
                Text(
                    count,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                )
            }
        }
    }
}
