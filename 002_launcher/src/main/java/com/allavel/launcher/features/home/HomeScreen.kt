package com.allavel.launcher.features.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import com.allavel.launcher.ui.components.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.net.ImagePolicy
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.library.CreateInstanceDialog
import com.allavel.launcher.features.library.InstanceDestination
import com.allavel.launcher.features.news.AllavelNewsSection
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.game.launch.QuickPlay
import com.allavel.launcher.game.world.RecentWorld
import com.allavel.launcher.game.world.RecentWorlds
import com.allavel.launcher.features.accounts.OfficialLauncherUiStrings
import com.allavel.launcher.game.official.HandoffState
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.components.LinearProgressIndicator
import com.allavel.launcher.ui.components.ScreenHeader
import com.allavel.launcher.ui.components.SectionTitle
import com.allavel.launcher.ui.components.rememberRemoteImage
import com.allavel.launcher.ui.richtext.HtmlView
import com.allavel.launcher.ui.shell.FeatureContext
import com.allavel.launcher.ui.theme.extended
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Recent instances shown on Home. */
private const val RECENT_COUNT = 6

/** Minecraft news cards shown before "Show more", and how many each press adds. */
private const val NEWS_PAGE = 4

/** Patch-note images come from the Mojang content host only. */
private val PATCH_NOTE_IMAGES = ImagePolicy.AllowedHosts(setOf("launchercontent.mojang.com"))

/** The Minecraft patch notes of these services: one index cache per launcher, under `cache/`. */
internal val AppServices.mojangNews: MojangNews
    get() = feature(MojangNews::class) { MojangNews(http, paths.cache, "${endpoints.mojangContent}/v2/javaPatchNotes.json") }

/**
 * Home: a greeting, "jump back in" to the last place played (CONTINUE_PLAYING), the most
 * recently played instances, recent worlds (QUICK_PLAY_WORLDS), Allavel news (ALLAVEL_NEWS)
 * and the Minecraft patch notes. Without any instance it offers to create the first one.
 */
@Composable
internal fun HomeScreen(context: FeatureContext) {
    val services = context.services
    val instancesFile by services.instances.state.collectAsState()
    val accounts by services.microsoft.state.collectAsState()
    val compact = context.windowSize.isCompact
    val scroll = rememberScrollState()
    var creating by remember { mutableStateOf(false) }

    // Most recently played first; never-played instances follow, newest first.
    val recent = remember(instancesFile) {
        instancesFile.instances.sortedWith(
            compareByDescending<Instance> { it.lastPlayedAt ?: 0L }.thenByDescending { it.createdAt },
        )
    }
    val name = (accounts.microsoft.find { it.id == accounts.activeMicrosoftId } ?: accounts.microsoft.firstOrNull())?.name

    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(scroll)
                .padding(horizontal = if (compact) 16.dp else 28.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            ScreenHeader(
                title = name?.let { HomeStrings.welcomeBack(it) } ?: HomeStrings.welcome(),
                subtitle = HomeStrings.tagline(),
            ) {
                Button(onClick = { creating = true }, content = newInstanceButtonContent)
            }
            Column(Modifier.widthIn(max = 980.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
                if (recent.isEmpty()) {
                    CreateFirstCard { creating = true }
                } else {
                    if (rememberBeta(BetaFeature.CONTINUE_PLAYING)) JumpBackIn(context, recent)
                    RecentInstances(context, recent.take(RECENT_COUNT))
                    if (rememberBeta(BetaFeature.QUICK_PLAY_WORLDS)) RecentWorldsRow(context, recent)
                }
                AllavelNewsSection(context)
                MinecraftNews(context)
            }
        }
        VerticalScrollbar(
            adapter = rememberScrollbarAdapter(scroll),
            modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
        )
    }
    if (creating) {
        CreateInstanceDialog(context, { creating = false })
    }
}

@Composable
private fun HomeCard(modifier: Modifier = Modifier, onClick: (() -> Unit)? = null, content: @Composable () -> Unit) {
    val colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer)
    if (onClick != null) {
        Card(onClick = onClick, modifier = modifier, shape = MaterialTheme.shapes.large, colors = colors) { content() }
    } else {
        Card(modifier = modifier, shape = MaterialTheme.shapes.large, colors = colors) { content() }
    }
}

@Composable
private fun CreateFirstCard(onCreate: () -> Unit) {
    HomeCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(HomeStrings.createFirst(), style = MaterialTheme.typography.titleMedium)
            Text(
                HomeStrings.createFirstBody(),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Button(onClick = onCreate, content = newInstanceButtonContent)
        }
    }
}

/**
 * The last place remembered for the most recently played instance that has one, while that
 * place still exists. Play goes straight back there through quick play.
 */
@Composable
private fun JumpBackIn(context: FeatureContext, recent: List<Instance>) {
    val places = remember(context.services) { LastPlaces.of(context.services) }
    val file by places.state.collectAsState()
    val found = remember(file, recent) {
        recent.firstNotNullOfOrNull { instance ->
            file.instances[instance.id]?.takeIf { isStillThere(places, instance, it) }?.let { instance to it }
        }
    } ?: return
    val (instance, entry) = found
    val label = when (val place = entry.place) {
        is LastPlace.World -> ContinueStrings.continueWorld(place.name)
        is LastPlace.Server -> ContinueStrings.continueServer(place.label)
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionTitle(HomeStrings.jumpBackIn())
        HomeCard(Modifier.fillMaxWidth()) {
            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(label, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(
                        instance.name + " · " + ContinueStrings.continueHint(),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Spacer(Modifier.width(12.dp))
                Button(
                    onClick = { context.shell.play(instance.id, quickPlay = LastPlaceRules.quickPlay(entry.place)) },
                    content = playButtonContent,
                )
            }
        }
    }
}

@Composable
private fun RecentInstances(context: FeatureContext, instances: List<Instance>) {
    val handoffs by context.services.officialLauncher.states.collectAsState()
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { SectionTitle(HomeStrings.recent()) }
            TextButton(onClick = { context.navigator.selectSection("library") }, content = seeAllButtonContent)
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            instances.forEach { instance ->
                HomeCard(Modifier.width(280.dp), onClick = { context.navigator.push(InstanceDestination(instance.id)) }) {
                    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text(instance.name, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(
                                "${instance.loader.displayName} ${instance.minecraftVersion}",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 1,
                            )
                            // Where a hand-off to the Minecraft Launcher stands; its other outcomes open HandoffDialog.
                            when (val handoff = handoffs[instance.id]) {
                                is HandoffState.Preparing -> Text(OfficialLauncherUiStrings.preparing(instance.name), style = MaterialTheme.typography.bodySmall)
                                is HandoffState.Failed -> Text(handoff.error.text(), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                                else -> Unit
                            }
                        }
                        Spacer(Modifier.width(8.dp))
                        FilledTonalButton(onClick = { context.shell.play(instance.id) }, enabled = handoffs[instance.id]?.isActive != true, content = playButtonContent)
                    }
                }
            }
        }
    }
}

/** The most recently played worlds of all instances, each playable straight away. */
@Composable
private fun RecentWorldsRow(context: FeatureContext, instances: List<Instance>) {
    val services = context.services
    // Read on IO, again whenever the instance list changes; a failed scan shows nothing.
    val worlds by produceState(emptyList<Pair<Instance, RecentWorld>>(), instances) {
        val byId = instances.associateBy { it.id }
        value = withContext(Dispatchers.IO) {
            runCatching { RecentWorlds.scan(instances.map { it.id to services.instances.gameDir(it.id) }, RECENT_COUNT) }
                .getOrDefault(emptyList())
        }.mapNotNull { world -> byId[world.instanceId]?.let { it to world } }
    }
    if (worlds.isEmpty()) return
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        worlds.forEach { (instance, recent) ->
            HomeCard(Modifier.width(280.dp)) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(recent.world.name, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(
                            instance.name,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    FilledTonalButton(
                        onClick = {
                            context.shell.play(
                                instance.id,
                                quickPlay = runCatching { QuickPlay.Singleplayer(recent.world.folder) }.getOrNull(),
                            )
                        },
                        content = playButtonContent,
                    )
                }
            }
        }
    }
}

/** The Minecraft patch notes, newest first, a page at a time; a card opens the full note. */
@Composable
private fun MinecraftNews(context: FeatureContext) {
    val news = remember(context.services) { context.services.mojangNews }
    var reload by remember { mutableIntStateOf(0) }
    var shown by remember { mutableIntStateOf(NEWS_PAGE) }
    var open by remember { mutableStateOf<PatchNote?>(null) }
    // Null while loading; a retry forces a fresh fetch instead of the cached index.
    val loaded by produceState<Result<List<PatchNote>>?>(null, reload) {
        value = try {
            Result.success(news.patchNotes(forceRefresh = reload > 0))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionTitle(HomeStrings.news())
        val failure = loaded?.exceptionOrNull()
        val notes = loaded?.getOrNull()
        when {
            loaded == null -> LinearProgressIndicator(Modifier.fillMaxWidth(), color = MaterialTheme.extended.accent)
            failure != null -> ErrorBanner(
                message = HomeStrings.newsError(failure.toUiText().text()),
                onRetry = { reload++ },
            )
            notes != null -> {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    notes.take(shown).forEach { note -> PatchNoteCard(note) { open = note } }
                }
                if (notes.size > shown) {
                    TextButton(onClick = { shown += NEWS_PAGE }, content = showMoreButtonContent)
                }
            }
        }
    }
    open?.let { note -> PatchNoteDialog(news, note) { open = null } }
}

@Composable
private fun PatchNoteCard(note: PatchNote, onOpen: () -> Unit) {
    HomeCard(Modifier.width(300.dp), onClick = onOpen) {
        Column {
            val image by rememberRemoteImage(note.imageUrl, PATCH_NOTE_IMAGES)
            image?.let {
                Image(
                    bitmap = it,
                    contentDescription = note.image?.title,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f),
                )
            }
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                AssistChip(
                    onClick = onOpen,
                    label = { Text(if (note.isRelease) HomeStrings.release() else HomeStrings.snapshot()) },
                )
                Text(note.title, style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                note.shortText?.takeIf { it.isNotBlank() }?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/** The full patch note; its body is fetched when the dialog opens. */
@Composable
private fun PatchNoteDialog(news: MojangNews, note: PatchNote, onDismiss: () -> Unit) {
    val body by produceState<Result<String>?>(null, note.id) {
        value = try {
            Result.success(news.body(note))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss, content = closeButtonContent) },
        title = { Text(note.title) },
        text = {
            Box(Modifier.widthIn(min = 420.dp, max = 760.dp).heightIn(max = 560.dp)) {
                val result = body
                when {
                    result == null -> LinearProgressIndicator(Modifier.fillMaxWidth(), color = MaterialTheme.extended.accent)
                    result.isFailure -> Text(
                        HomeStrings.newsError(result.exceptionOrNull()!!.toUiText().text()),
                        color = MaterialTheme.colorScheme.error,
                    )
                    else -> Column(Modifier.verticalScroll(rememberScrollState()).clip(MaterialTheme.shapes.small)) {
                        HtmlView(result.getOrThrow(), PATCH_NOTE_IMAGES, Modifier.fillMaxWidth())
                    }
                }
            }
        },
    )
}
