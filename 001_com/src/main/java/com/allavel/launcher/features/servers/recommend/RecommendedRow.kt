/*
 * Shows a beta-gated horizontal row of recommended servers, each card tagged with chips that say
 * why it was picked. RecommendedRow builds a player profile from the user's instances and modpack
 * instances, asks the module's recommendations object to load a pool for the profile's top
 * version, and ranks that pool with ServerRecommender for the current language. Each ranked entry
 * becomes a RecommendedCard, which reads live status for its listing and draws a ReasonChip per
 * reason. reasonText and reasonIcon are when expressions with no else branch, so the compiler
 * requires both to cover each reason variant.
 */
package com.allavel.launcher.features.servers.recommend

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material.icons.outlined.Tag
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.servers.ServersModule
import com.allavel.launcher.features.servers.ui.JoinButton
import com.allavel.launcher.features.servers.ui.ServerDetailDestination
import com.allavel.launcher.features.servers.ui.ServerIcon
import com.allavel.launcher.features.servers.ui.StatusDot
import com.allavel.launcher.features.servers.ui.rememberLive
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.CircularProgressIndicator
import com.allavel.launcher.ui.components.SectionTitle
import com.allavel.launcher.ui.shell.FeatureContext
import com.allavel.launcher.ui.theme.extended
import com.allavel.launcher.ui.theme.focusRing

/** Human description of why one server is recommended. */
internal fun reasonText(reason: RecommendationReason, language: Language): String = when (reason) {
    is RecommendationReason.HaveInstance ->
        RecommendStrings.haveInstance.resolve(language, "${reason.version} ${reason.loader.displayName}")
    is RecommendationReason.HaveModpack -> {
        // Exact-version matches and other matches use different templates, but both are filled
        // with the modpack name.
        val template = if (reason.exactVersion) RecommendStrings.haveModpack else RecommendStrings.haveModpackOther
        template.resolve(language, reason.name)
    }
    is RecommendationReason.PlaysVersion -> RecommendStrings.playsVersion.resolve(language, reason.version)
    is RecommendationReason.SpeaksLanguage -> when {
        // byCountry is checked first, so a country-based match gets the spanishCountry label
        // whatever reason.language holds. Only ES gets the Spanish label, and any other language
        // falls through to the English one.
        reason.byCountry -> RecommendStrings.spanishCountry.resolve(language)
        reason.language == Language.ES -> RecommendStrings.spanish.resolve(language)
        else -> RecommendStrings.english.resolve(language)
    }
    is RecommendationReason.Popular -> RecommendStrings.popular.resolve(language, reason.players)
}

/**
 * Picks the chip icon for a reason, one fixed icon per variant.
 */
private fun reasonIcon(reason: RecommendationReason): ImageVector = when (reason) {
    is RecommendationReason.HaveInstance -> Icons.Outlined.SportsEsports
    is RecommendationReason.HaveModpack -> Icons.Outlined.Inventory2
    is RecommendationReason.PlaysVersion -> Icons.Outlined.Tag
    is RecommendationReason.SpeaksLanguage -> Icons.Outlined.Translate
    is RecommendationReason.Popular -> Icons.Outlined.Group
}

/** Carousel of reason-tagged server recommendations, built from the user's
 *  instances and modpacks. Hidden entirely behind the beta flag; shows a quiet
 *  spinner while the pool loads and nothing when there is nothing to show. */
@Composable
fun RecommendedRow(context: FeatureContext) {
    // Returning here when the flag is off means no module lookup, no state collection and no pool
    // load take place.
    if (!rememberBeta(BetaFeature.SERVER_RECOMMENDATIONS)) return

    val services = context.services
    // Keyed on services, so the module is fetched again only when a different services object
    // arrives.
    val module = remember(services) { ServersModule.of(services) }
    val recs = module.recommendations
    val instances by services.instances.state.collectAsState()
    val serversState by module.store.state.collectAsState()
    val language = LocalLanguage.current

    // Modpacks count alongside instances in the player profile.
    val profile = remember(instances, serversState.modpackInstances) {
        // Recomputed only when the instance list or the modpack instances change; the new profile
        // then also invalidates the ranking below.
        PlayerProfile.of(instances.instances, serversState.modpackInstances)
    }

    // Load the recommendation pool for the user's top version.
    LaunchedEffect(profile.topVersion) { recs.ensureLoaded(profile.topVersion) }

    // A null pool means nothing has loaded yet. The LaunchedEffect above runs ensureLoaded again
    // whenever topVersion changes.
    val pool = recs.pool
    // Re-ranked when the pool, profile or language changes. A null pool gives an empty list, so
    // the branch below also covers the not-yet-loaded case.
    val ranked = remember(pool, profile, language) {
        if (pool == null) emptyList() else ServerRecommender.rank(pool, profile, language)
    }

    // An empty ranking can mean the pool is still loading, failed to load, or loaded with no
    // matches. Only the first case shows the spinner.
    if (ranked.isEmpty()) {
        // Nothing to show yet: a quiet spinner while the pool loads, else nothing.
        if (pool == null && recs.loading) {
            // Small inline spinner next to the section title, shown only while the pool is null
            // and recs reports loading.
            Row(
                Modifier.padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    RecommendStrings.title(),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // Returning here keeps the title and hint hidden when there is nothing to list.
        return
    }

    // Title, hint and carousel are drawn only once at least one ranked recommendation exists.
    Column(Modifier.padding(bottom = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        SectionTitle(RecommendStrings.title())
        Text(
            RecommendStrings.hint(),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // listing.key ties each card's state to its server when the order changes. LazyRow
            // throws on duplicate keys, so keys must be unique within ranked.
            items(ranked, key = { it.listing.key }) { rec -> RecommendedCard(context, module, rec, language) }
        }
    }
}

/** One reason-tagged recommendation card; each chip explains why this
 *  server fits the user. */
@Composable
private fun RecommendedCard(
    context: FeatureContext,
    module: ServersModule,
    rec: com.allavel.launcher.features.servers.recommend.Recommendation,
    language: Language,
) {
    // rememberLive supplies this listing's live status, online flag and player count for the
    // header.
    val listing = rec.listing
    val live = rememberLive(module, listing)
    // Clicking anywhere on the card pushes the server's detail screen onto the navigator.
    Card(
        onClick = { context.navigator.push(ServerDetailDestination(listing)) },
        modifier = Modifier.width(300.dp).focusRing(MaterialTheme.shapes.large),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The live favicon is used only when the listing has no iconUrl. With neither
                // available, ServerIcon gets null for both.
                ServerIcon(listing.iconUrl, 40.dp, favicon = if (listing.iconUrl == null) live.status?.favicon else null)
                Spacer(Modifier.width(10.dp))
                // Weight 1 lets the name column take the space left beside the icon, so a long
                // name ellipsizes instead of pushing the layout.
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        StatusDot(live.online)
                        Spacer(Modifier.width(6.dp))
                        Text(listing.name, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    // The player line appears only when a live count is known. It reuses the
                    // popular template, so it reads like the chip it replaces.
                    live.players?.let {
                        Text(
                            RecommendStrings.popular.resolve(language, it),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
            // The player line above already covers popularity, so its chip is left out.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Chips follow the order of rec.reasons. A recommendation whose only reason is
                // Popular shows an empty chip row.
                rec.reasons
                    .filter { it !is RecommendationReason.Popular }
                    .forEach { ReasonChip(it, language) }
            }
            // The join button spans the card width below the chips.
            JoinButton(context, listing, modifier = Modifier.fillMaxWidth())
        }
    }
}

/**
 * Draws one reason as a compact pill with the icon from reasonIcon and the label from reasonText.
 */
@Composable
private fun ReasonChip(reason: RecommendationReason, language: Language) {
    Surface(
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.extended.accentContainer,
        contentColor = MaterialTheme.extended.onAccentContainer,
    ) {
        Row(
            Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null content description is passed because the text label beside the icon already
            // carries the meaning.
            Icon(reasonIcon(reason), null, Modifier.size(14.dp))
            Spacer(Modifier.width(4.dp))
            // One line with an ellipsis keeps every chip the same height, however long the
            // translated reason is.
            Text(
                reasonText(reason, language),
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
