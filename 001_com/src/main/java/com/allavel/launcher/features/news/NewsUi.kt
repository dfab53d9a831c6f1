/*
 * Renders news posts in two places: a beta-gated section of up to HOME_NEWS_COUNT cards, and a
 * full screen for one post, reached by pushing NewsPostDestination from a card. Both composables
 * load the whole post list through loadResult inside produceState, which is keyed on a reload
 * counter. They show a progress bar while the result is null, an error banner with retry on
 * failure, and content on success. The screen marks its post read once it resolves, and the
 * section reads the read state from the same news service to flag unread cards.
 */
package com.allavel.launcher.features.news

import androidx.compose.foundation.Image
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.components.LinearProgressIndicator
import com.allavel.launcher.ui.components.ScreenHeader
import com.allavel.launcher.ui.components.SectionTitle
import com.allavel.launcher.ui.components.TooltipIconButton
import com.allavel.launcher.ui.components.rememberRemoteImage
import com.allavel.launcher.ui.richtext.MarkdownView
import com.allavel.launcher.ui.shell.FeatureContext
import com.allavel.launcher.ui.theme.extended
import com.allavel.launcher.ui.theme.focusRing

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.concurrent.CancellationException

/** Anzahl der News-Karten auf der Startseite. */
const val HOME_NEWS_COUNT = 4

/** Locale-bewusstes Datumsformat; bei Parse-Fehlern bleibt der Rohwert. */
fun formatNewsDate(date: String, language: Language): String = runCatching {
    // LocalDate.parse accepts only ISO yyyy-MM-dd text. Anything else, such as a value with a time
    // part, throws, and the original string is returned unchanged. The wording of the formatted
    // result follows language.locale.
    LocalDate.parse(date).format(
        DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(language.locale),
    )
}.getOrDefault(date)

/** Wie runCatching, reicht aber Abbrüche der Coroutine weiter. */
private fun <T> loadResult(block: suspend () -> T): suspend () -> Result<T> = {
    try {
        // The block runs only when the returned lambda is invoked, which both composables do at
        // once with the trailing ().
        Result.success(block())
    } catch (e: CancellationException) {
        // Rethrowing lets produceState cancel the load when reload changes or the composable
        // leaves. Catching it would store the cancellation as a failure and show it as an error.
        throw e
    } catch (e: Throwable) {
        // Every other Throwable, not just Exception, becomes a failure that the UI shows with a
        // retry button.
        Result.failure(e)
    }
}

/** Zeigt die neuesten Allavel-News als Karten (Beta-Feature). */
@Composable
fun AllavelNewsSection(context: FeatureContext) {
    // When the beta flag is off, the function returns before any state is remembered, so nothing
    // loads and nothing is drawn.
    if (!rememberBeta(BetaFeature.ALLAVEL_NEWS)) return
    // Keyed on services, so the news source is read again only when the services object changes.
    val news = remember(context.services) { context.services.allavelNews }
    val language = LocalLanguage.current
    val readState by news.readState.state.collectAsState()
    // Each retry increments this counter, which restarts the producer below.
    var reload by remember { mutableIntStateOf(0) }
    // The first run passes false to posts and every retry passes true. produceState keeps its
    // previous value when the key changes, so during a retry the old failure stays visible until
    // the new result arrives.
    val loaded by produceState<Result<List<NewsPost>>?>(null, reload) {
        value = loadResult { news.posts(reload > 0) }()
    }

    val items = loaded?.getOrNull()
    // Only a successful, empty, unfiltered list hides the whole section, title included. While
    // loading or after a failure, the section still shows.
    if (loaded?.isSuccess == true && items.isNullOrEmpty()) return // keine Beiträge → Sektion ausblenden

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionTitle(NewsStrings.title())
        val failure = loaded?.exceptionOrNull()
        when {
            // null means the first load has not finished.
            loaded == null -> LinearProgressIndicator(
                Modifier.fillMaxWidth(),
                color = MaterialTheme.extended.accent,
            )

            failure != null -> ErrorBanner(
                message = NewsStrings.error(failure.toUiText().text()),
                onRetry = { reload++ },
            )

            else -> {
                // items is non-null here because loaded succeeded, and orEmpty only satisfies the
                // type. HOME_NEWS_COUNT is passed as the limit.
                val shown = AllavelNewsRules.forLanguage(items.orEmpty(), language, HOME_NEWS_COUNT)
                shown.forEach { post ->
                    NewsCard(
                        post = post,
                        unread = AllavelNewsRules.unread(post, readState),
                        language = language,
                        onOpen = { context.navigator.push(NewsPostDestination(post.id)) },
                    )
                }
            }
        }
    }
}

/**
 * Draws one clickable card per post, and both the card and its read-more button call the same
 * onOpen. Unread posts get an accent dot before the title and an unread label after the date.
 */
@Composable
private fun NewsCard(
    post: NewsPost,
    unread: Boolean,
    language: Language,
    onOpen: () -> Unit,
) {
    Card(
        onClick = onOpen,
        modifier = Modifier.fillMaxWidth().focusRing(MaterialTheme.shapes.large),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) {
        // weight(1f) gives the text column the space left after the button, so long titles
        // ellipsize at two lines instead of pushing the button out.
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.Top) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (unread) {
                        Box(
                            modifier = Modifier
                                .size(8.dp)
                                .clip(CircleShape)
                                .background(MaterialTheme.extended.accent),
                        )
                        Spacer(Modifier.width(8.dp))
                    }
                    Text(
                        text = post.title,
                        style = MaterialTheme.typography.titleSmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // An unread post shows the formatted date, a middle dot and the localized unread
                // word. A read post shows only the date.
                Text(
                    text = formatNewsDate(post.date, language) +
                        if (unread) " · " + NewsStrings.unread.resolve(language) else "",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // A blank summary adds no empty line to the spacing.
                if (post.summary.isNotBlank()) {
                    Text(
                        text = post.summary,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            Spacer(Modifier.width(8.dp))
            TextButton(onClick = onOpen) { Text(NewsStrings.readMore()) }
        }
    }
}

@Composable
internal fun NewsPostScreen(context: FeatureContext, postId: String) {
    val news = remember(context.services) { context.services.allavelNews }
    val language = LocalLanguage.current
    var reload by remember { mutableIntStateOf(0) }
    val loaded by produceState<Result<List<NewsPost>>?>(null, reload) {
        value = loadResult { news.posts(reload > 0) }()
    }
    // The list is narrowed to postId first and then passed through forLanguage, and the first
    // result is taken. post is null while loading, after a failure, or when no entry matches.
    val post = loaded?.getOrNull()
        ?.let { list -> AllavelNewsRules.forLanguage(list.filter { it.id == postId }, language).firstOrNull() }
    // Keyed on the resolved id, so markRead runs once when the post first resolves, not on
    // recompositions or on reloads that yield the same id. It never runs while post is null.
    LaunchedEffect(post?.id) { post?.let { news.markRead(it.id) } }

    // Compact windows get narrower padding and repeat the title in the body.
    val compact = context.windowSize.isCompact
    val scroll = rememberScrollState()
    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scroll)
                .padding(horizontal = if (compact) 16.dp else 28.dp, vertical = 20.dp),
        ) {
            ScreenHeader(
                title = post?.title ?: NewsStrings.title(),
                subtitle = post?.let { formatNewsDate(it.date, language) },
                onBack = context.navigator,
            ) {
                // The open-on-site button appears only when the post has a url and webUrlOrNull
                // returns a value for it. That returned value is what gets opened.
                post?.url?.let { DesktopIntegration.webUrlOrNull(it) }?.let { url ->
                    TooltipIconButton(
                        icon = Icons.AutoMirrored.Outlined.OpenInNew,
                        contentDescription = NewsStrings.openOnSite(),
                        onClick = { DesktopIntegration.openUrl(url) },
                    )
                }
            }
            Spacer(Modifier.size(12.dp))

            val failure = loaded?.exceptionOrNull()
            when {
                loaded == null -> LinearProgressIndicator(
                    Modifier.fillMaxWidth(),
                    color = MaterialTheme.extended.accent,
                )

                failure != null -> ErrorBanner(
                    message = NewsStrings.error(failure.toUiText().text()),
                    onRetry = { reload++ },
                )

                // A successful load without a matching post shows the missing text instead of
                // content.
                post == null -> Text(NewsStrings.missing(), color = MaterialTheme.colorScheme.onSurfaceVariant)
                else -> Column(
                    modifier = Modifier.widthIn(max = 820.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    if (compact) {
                        Text(post.title, style = MaterialTheme.typography.headlineSmall)
                    }
                    // The image is fetched with the same AllavelNewsRules.IMAGES argument that
                    // MarkdownView gets. Until its value is non-null nothing is drawn, so the body
                    // moves down when the image arrives.
                    post.image?.let { imageUrl ->
                        val image = rememberRemoteImage(imageUrl, AllavelNewsRules.IMAGES)
                        // Crop fills a box whose width is 2.3333333 times its height, for example
                        // 300dp tall at 700dp wide, so images of other shapes are trimmed.
                        image.value?.let { bitmap ->
                            Image(
                                bitmap = bitmap,
                                contentDescription = null,
                                contentScale = ContentScale.Crop,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .aspectRatio(2.3333333f)
                                    .clip(MaterialTheme.shapes.large),
                            )
                        }
                    }
                    MarkdownView(
                        markdown = post.body,
                        images = AllavelNewsRules.IMAGES,
                    )
                }
            }
        }
        // The scrollbar shares the column's scroll state and sits over the right edge of the Box,
        // outside the padded content.
        VerticalScrollbar(
            adapter = rememberScrollbarAdapter(scroll),
            modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
        )
    }
}
