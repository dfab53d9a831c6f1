/*
 * Renders the beta settings card: a search field whose text is owned by the caller, then the
 * matching beta features split into collapsible groups by category, each with a switch. The stored
 * settings and the remote flag set are both collected as Compose state, so a change in either one
 * redraws the card. Each switch's checked value and each group's on-count come from the pair
 * through isEnabled, but a switch writes only the user's setting through withBeta. rememberBeta
 * gives other composables the same combined value, and features that isKilledRemotely reports show
 * an error-coloured note.
 */
package com.allavel.launcher.features.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Science
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.LocalAppServices
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.LauncherSettings
import com.allavel.launcher.core.settings.RemoteFlagSet
import com.allavel.launcher.core.settings.RemoteFlags
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.core.settings.isKilledRemotely
import com.allavel.launcher.core.settings.withBeta
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.EnzicaAvatar
import com.allavel.launcher.ui.components.Switch
import com.allavel.launcher.ui.components.TooltipIconButton
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * "Bêta / expérimental" : catalogue de fonctionnalités optionnelles, réglables
 * individuellement et rangées par catégorie.
 *
 * Une coupure distante ([RemoteFlags]) reste ORTHOGONALE : l'indicateur affiche
 * "désactivée" même si l'utilisateur l'a voulue, sans effacer son réglage.
 *
 * Fonctionnalités affichées avec l'avatar Enzica.
 */
private val ENZICA_FEATURES = setOf(
    BetaFeature.AI_CRASH_FIXER,
    BetaFeature.AI_MODPACK_BUILDER,
    BetaFeature.AI_TRANSLATION,
    BetaFeature.AI_FPS_DOCTOR,
    BetaFeature.AI_INSTANCE_CHANGES,
    BetaFeature.AI_SERVER_LOGS,
    BetaFeature.AI_CONFIG_EXPLAIN,
    BetaFeature.CRASH_KB,
)

/** État effectif d'une fonctionnalité (réglage × coupure distante), observé. */
@Composable
fun rememberBeta(feature: BetaFeature): Boolean {
    // Services come from the composition local here, while BetaFeaturesSection takes them from its
    // FeatureContext.
    val services = LocalAppServices.current
    val settings by services.settings.state.collectAsState()
    // Collecting both flows means the returned Boolean is recomputed whenever the settings or the
    // remote flags emit a new value.
    val flags by RemoteFlags.current.collectAsState()
    // The result depends on the stored setting and on the flag set together, not on the user's
    // toggle alone.
    return settings.isEnabled(feature, flags)
}

/**
 * The filter is hoisted: with the default no-op onFilterChange the field cannot change, because
 * its text only ever comes from the filter argument.
 */
@Composable
fun BetaFeaturesSection(
    context: FeatureContext,
    filter: String = "",
    onFilterChange: (String) -> Unit = {},
) {
    val lang = LocalLanguage.current
    val services = context.services
    val settings by services.settings.state.collectAsState()
    val flags by RemoteFlags.current.collectAsState()

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) {
        Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Science, contentDescription = null, modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(10.dp))
                Column {
                    Text(BetaStrings.title(), style = MaterialTheme.typography.titleMedium)
                    Text(BetaStrings.hint(),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // A controlled field: the caller must pass the new text back as filter, or the typed
            // characters are dropped on the next recomposition.
            OutlinedTextField(
                value = filter,
                onValueChange = onFilterChange,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(CommonStrings.search()) },
                leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
                singleLine = true,
                trailingIcon = {
                    if (filter.isNotEmpty()) TooltipIconButton(Icons.Outlined.Close, CommonStrings.close()) {
                        // The clear button appears only while filter is non-empty, and it asks the
                        // caller to reset the filter to the empty string.
                        onFilterChange("")
                    }
                },
            )

            // One list drives both the no-match message and the groups, so they always agree on
            // what matched the filter and the language.
            val beta = SettingsSearch.betaFeatures(filter, lang)
            if (beta.isEmpty()) {
                // The message shows the trimmed query, so a filter of "  gpu " appears as "gpu".
                Text(SettingsSectionStrings.noMatch(filter.trim()),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Groups follow the declaration order of BetaCategory.entries, not the order of the
            // search result. A category with no match is skipped, and inside a group the features
            // keep their order from the search result.
            for (category in BetaCategory.entries) {
                val group = beta.filter { it.category() == category }
                // A whitespace-only filter is blank, so it does not force the groups open even
                // though the text field shows a clear button.
                if (group.isNotEmpty()) BetaGroup(category, group, settings, flags, services, forceOpen = filter.isNotBlank())
            }
        }
    }
}

/** Un groupe de l'accordéon "Bêta" (fermé par défaut, repliable ; ouvert d'office pendant une recherche). */
@Composable
private fun BetaGroup(
    category: BetaCategory,
    features: List<BetaFeature>,
    settings: LauncherSettings,
    flags: RemoteFlagSet,
    services: AppServices,
    forceOpen: Boolean = false,
) {
    // Each group remembers its own open flag, which starts closed. forceOpen never writes to it,
    // so clearing a search puts the group back to the user's last choice.
    var openState by remember { mutableStateOf(false) }
    val open = openState || forceOpen
    // Counts effective states. For example, with three features where one is enabled and one is
    // enabled but cut remotely, on is 1 and the header passes (1, 3).
    val on = features.count { settings.isEnabled(it, flags) }
    Column(Modifier.fillMaxWidth()) {
        // Clicking while a search forces the group open flips only the hidden openState, so
        // nothing visibly changes until the filter is cleared.
        Row(
            Modifier.fillMaxWidth().clickable { openState = !openState }.padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(category.title(), modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            Text(
                BetaStrings.onCount(on, features.size),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(8.dp))
            Icon(
                if (open) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                contentDescription = null,
            )
        }
        if (open) {
            Column(Modifier.padding(top = 6.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                for (feature in features) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Only features listed in ENZICA_FEATURES get the avatar and its spacer;
                        // the other rows start directly with their text.
                        if (feature in ENZICA_FEATURES) {
                            EnzicaAvatar(size = 24.dp)
                            Spacer(Modifier.width(10.dp))
                        }
                        Column(modifier = Modifier.weight(1f)) {
                            Text(feature.title(), style = MaterialTheme.typography.bodyLarge)
                            Text(feature.description(),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                            // The error-coloured note sits under the description, and the user's
                            // stored choice is left as it is.
                            if (settings.isKilledRemotely(feature, flags)) {
                                Text(BetaStrings.remotelyOff(),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.error)
                            }
                        }
                        Spacer(Modifier.width(12.dp))
                        // The switch shows the effective state, so a feature cut remotely appears
                        // off even if the user enabled it, and toggling it still writes the user's
                        // setting.
                        Switch(
                            checked = settings.isEnabled(feature, flags),
                            onCheckedChange = { enabled ->
                                services.settings.update { it.withBeta(feature, enabled) }
                                // Couper le GPU dédié libère aussi ses préférences.
                                if (feature == BetaFeature.DEDICATED_GPU && !enabled) {
                                    // Runs after the settings update and only when the dedicated
                                    // GPU feature is switched off; switching it back on calls
                                    // nothing extra.
                                    releaseGpuPreferences(services)
                                }
                            },
                            contentDescription = feature.title(),
                        )
                    }
                }
            }
        }
        // A divider closes every group, including the last one, whether the group is open or
        // closed.
        HorizontalDivider(Modifier.padding(top = 6.dp))
    }
}
