package com.allavel.launcher.features.servers.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Category
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.allavel.launcher.features.discover.ui.DiscoverFormat
import com.allavel.launcher.features.servers.ServerListing
import com.allavel.launcher.features.servers.ServerSource
import com.allavel.launcher.features.servers.ServersStrings
import com.allavel.launcher.features.servers.prettyCategory
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.invoke

@Composable
private fun RowScope.detailsCardToggleText(allDelegate: MutableState<Boolean>) {
    // Reading value here ties this text to the state, so it recomposes when the state flips; this
    // function never writes it.
    val visible = allDelegate.value
    // The label names the action, not the current state: with all versions visible it offers to
    // hide them.
    val text =
        if (visible) ServersStrings.hideVersions() else ServersStrings.showAllVersions()
    Text(text)
}

@Composable
private fun RowScope.detailsCardModpackButton(listing: ServerListing) {
    // Libellé : nom du modpack s'il est connu, sinon « Page du modpack » (traduit).
    ButtonContent(
        Icons.Outlined.Inventory2,
        listing.modpackName ?: ServersStrings.openModpackPage(),
    )
}

@Composable
private fun FlowRowScope.detailsCardCategories(listing: ServerListing) {
    // Les catégories Modrinth sont mises en forme lisible ; les autres sources sont
    // affichées telles quelles.
    listing.categories.forEach { category ->
        StatPill(
            Icons.Outlined.Category,
            if (listing.source == ServerSource.MODRINTH) prettyCategory(category)
            else category,
        )
    }
}

/** Nom affichable d'un code de langue. */
private fun detailsCardLanguageName(language: Language, code: String): CharSequence {
    // Langue connue dont le tag commence par ce code → nom natif, sans la précision
    // entre parenthèses.
    Language.entries.firstOrNull { it.tag.substringBefore('-') == code }
        ?.let { return it.nativeName.substringBefore(" (") }
    // Sinon nom de la langue dans la langue de l'interface, ou le code brut à défaut.
    val display = java.util.Locale.forLanguageTag(code)
        .getDisplayLanguage(java.util.Locale.forLanguageTag(language.localeTag))
    // A code that Locale.forLanguageTag cannot parse gives an empty language, so
    // getDisplayLanguage returns blank; the raw code is shown instead.
    return display.ifBlank { code }
}

/** Nom lisible d'un loader. */
private fun detailsCardFormat(f: String): CharSequence =
    DiscoverFormat.loader(f)
