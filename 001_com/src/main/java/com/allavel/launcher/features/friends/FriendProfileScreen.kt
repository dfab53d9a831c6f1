package com.allavel.launcher.features.friends

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.features.safety.StreamerMode
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.i18n.Tr
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.ui.components.CircularProgressIndicator
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.components.ScreenHeader
import com.allavel.launcher.ui.components.SectionTitle
import com.allavel.launcher.ui.components.pageWidth
import com.allavel.launcher.ui.shell.FeatureContext
import java.util.concurrent.CancellationException

/**
 * A friend's profile: status, friends-since date, bio, favourite servers, friends in common and
 * the profile showcase. Loaded from the API on every visit.
 */
@Composable
fun FriendProfileScreen(context: FeatureContext, friendId: String) {
    val services = context.services
    val friends = remember(services) { FriendsService.of(services) }
    val language = LocalLanguage.current
    var profile by remember(friendId) { mutableStateOf<FriendProfile?>(null) }
    var failed by remember(friendId) { mutableStateOf(false) }
    // A counter, so every retry gives the effect a new key.
    var reload by remember { mutableIntStateOf(0) }
    val compact = context.windowSize.isCompact
    val padding = if (compact) 16.dp else 28.dp

    LaunchedEffect(friendId, reload) {
        failed = false
        try {
            profile = friends.profile(friendId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            failed = true
        }
    }

    Column(
        Modifier.fillMaxSize().pageWidth().verticalScroll(rememberScrollState()).padding(horizontal = padding),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Spacer(Modifier.height(20.dp))
        val p = profile
        ScreenHeader(
            p?.let { StreamerMode.name(it.prefs.nickname?.takeIf(String::isNotBlank) ?: it.name, it.userId) }
                ?: friends.nameOf(friendId),
            subtitle = p?.let { FriendsLogic.statusText(it.presence).text() },
            navigator = context.navigator,
        )
        when {
            failed -> ErrorBanner(FriendsStrings.profileLoadFailed(), onRetry = { reload++ })
            p == null -> CircularProgressIndicator()
            else -> {
                FriendDates.date(p.since, language)?.let {
                    Text(FriendsStrings.friendsSince(it), style = MaterialTheme.typography.bodyMedium)
                }
                SectionTitle(FriendsStrings.bio())
                Text(
                    p.bio?.takeIf { it.isNotBlank() } ?: FriendsStrings.noBio(),
                    style = MaterialTheme.typography.bodyMedium,
                )
                if (p.favoriteServers.isNotEmpty()) {
                    SectionTitle(FriendsStrings.favoriteServers())
                    p.favoriteServers.forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
                }
                if (p.mutualFriends.isNotEmpty()) {
                    SectionTitle(FriendsStrings.mutualFriends())
                    p.mutualFriends.forEach {
                        Text(StreamerMode.name(it.name, it.userId), style = MaterialTheme.typography.bodyMedium)
                    }
                }
                ShowcaseSection(context, p.showcase)
                // Counted on this computer while we were on the same server or world.
                SectionTitle(FriendsStrings.playedTogether())
                val played = friends.playedTogether?.of(friendId)
                if (played == null || played.totalMs <= 0) {
                    Text(FriendsStrings.playedTogetherNever(), style = MaterialTheme.typography.bodyMedium)
                } else {
                    Text(durationText(FriendsStrings.playedTogetherTotal, played.totalMs, language), style = MaterialTheme.typography.bodyMedium)
                    played.sessions.asReversed().forEach { session ->
                        Text(
                            FriendsStrings.playedSession.resolve(
                                language,
                                "${StreamerMode.address(session.where, language)}, ${FriendDates.date(session.startedAt, language)}",
                                durationText(FriendsStrings.durations, session.durationMs, language),
                            ),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(16.dp).fillMaxWidth())
    }
}

/** [ms] in the largest whole unit of [units] (minutes, hours, days). */
private fun durationText(units: List<Tr>, ms: Long, language: Language): String {
    val minutes = ms / 60_000
    return when {
        minutes < 60 -> units[0].resolve(language, minutes)
        minutes < 24 * 60 -> units[1].resolve(language, minutes / 60)
        else -> units[2].resolve(language, minutes / (24 * 60))
    }
}
