package com.allavel.launcher.ui.shell

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.movableContentOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isBackPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.AppInfo
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.SignInMethod
import com.allavel.launcher.core.settings.RemoteFlags
import com.allavel.launcher.core.settings.accessibility
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.features.accounts.HandoffDialog
import com.allavel.launcher.features.accounts.MicrosoftSignInDialog
import com.allavel.launcher.features.accounts.OfflinePlayDialog
import com.allavel.launcher.features.controller.ControllerModeHost
import com.allavel.launcher.features.importer.ui.MigrationPromptHost
import com.allavel.launcher.features.inbox.InboxBell
import com.allavel.launcher.features.inbox.InboxHost
import com.allavel.launcher.features.library.DownloadsBadge
import com.allavel.launcher.features.library.InstanceDestination
import com.allavel.launcher.features.library.LibraryFeature
import com.allavel.launcher.features.library.SidebarDownloads
import com.allavel.launcher.features.library.rememberSessionClientMode
import com.allavel.launcher.features.shortcuts.ShortcutsHost
import com.allavel.launcher.features.trending.TrendingEffects
import com.allavel.launcher.features.update.UpdateBanner
import com.allavel.launcher.game.client.ClientStrings
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.DropdownMenu
import com.allavel.launcher.ui.icons.AllavelIcons
import com.allavel.launcher.ui.icons.iconTint
import com.allavel.launcher.ui.theme.AppBackground
import com.allavel.launcher.ui.theme.extended
import com.allavel.launcher.ui.theme.reducedMotion
import kotlinx.coroutines.launch

// Builds the list of shown features from the navigator, filtered by the current settings.
// The remembered list is rebuilt when the features, the beta feature sets or the remote flags change.
@Composable
private fun FeatureContext.shownFeatures(): List<Feature> {
    val settings by services.settings.state.collectAsState()
    // Collecting the flags recomposes this function on each flag change and keys the list below.
    val flags by RemoteFlags.current.collectAsState()
    // Only these keys rebuild the list; changes to other settings fields keep the earlier one.
    return remember(navigator.features, settings.betaFeatures, settings.betaFeaturesOff, flags) {
        navigator.features.filter { feature ->
            feature.isShown(settings)
        }
    }
}

/**
 * The window shell. Chooses chrome from the window size class — a sidebar on expanded windows, a
 * rail on medium ones, a top bar and a bottom bar on compact ones — and swaps the layout when
 * crossing a boundary. Hosts the permanent chrome (update banner, migration prompt, toasts) and the
 * shell-wide dialogs.
 */
@Composable
fun AppShell(
    services: AppServices,
    navigator: Navigator,
    shell: ShellController,
) {
    val sizeClass = LocalWindowSizeClass.current
    // Built once per size-class change.
    val features = remember(sizeClass) {
        // A new context on every size-class change. The feature region still keeps its state
        // because it is movable content.
        FeatureContext(services, navigator, shell, sizeClass)
    }

    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val language = LocalLanguage.current

    // Routes "open" deep links to the navigator; registered once and removed again on dispose.
    DisposableEffect(Unit) {
        // The handler keeps the scope and navigator from the first composition. Deep-link work it
        // launches is cancelled when the shell leaves composition.
        services.deepLinks.register("open") { uri -> scope.launch { openDeepLink(uri, navigator, services) } }
        onDispose { services.deepLinks.unregister("open") }
    }

    // One styling for every toast, whatever the feature that sent it. Restarts its collection
    // when the chosen language changes.
    LaunchedEffect(language) {
        // Each message gets its own coroutine because showSnackbar suspends until the snackbar is
        // dismissed, so collecting inline would hold back every later message. The host still
        // shows one snackbar at a time. These coroutines live in the shell scope, so a language
        // change that restarts this effect does not cancel a toast already showing, and it keeps
        // its original wording.
        services.notifier.messages.collect(SnackbarMessageCollector(language, scope, snackbar))
    }

    Surface(
        color = MaterialTheme.colorScheme.background,
        contentColor = MaterialTheme.colorScheme.onBackground,
    ) {
        Box(
            Modifier.fillMaxSize()
                // The mouse back button pops the shell history.
                .onPointerEvent(PointerEventType.Press) {
                    if (it.buttons.isBackPressed) navigator.pop()
                },
            contentAlignment = Alignment.TopStart,
        ) {
            val appearance by services.settings.state.collectAsState()
            // The background image is shown only with the themes beta on and high contrast off.
            val showImage = appearance.isEnabled(BetaFeature.THEMES) && !appearance.accessibility.highContrast
            AppBackground(
                services.paths.root.resolve("backgrounds"),
                if (showImage) appearance.backgroundImage else null,
                appearance.backgroundDim,
                appearance.backgroundBlur,
            )

            // Movable so the feature region keeps its state when the layout switches between
            // size classes.
            val content = remember {
                // Remembered without keys so the same movable instance is called from whichever
                // branch is active. Exactly one branch calls it per composition, which lets its
                // state move across branches instead of resetting.
                movableContentOf { context: FeatureContext, modifier: Modifier -> ContentArea(context, modifier) }
            }
            when (sizeClass) {
                WindowSizeClass.EXPANDED -> Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
                    Sidebar(features, Modifier.width(256.dp).fillMaxHeight())
                    VerticalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    // weight(1f) gives the feature region whatever width remains after the 256.dp
                    // sidebar and the divider.
                    content(features, Modifier.weight(1f).fillMaxHeight())
                }
                WindowSizeClass.MEDIUM -> Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
                    Rail(features)
                    VerticalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    content(features, Modifier.weight(1f).fillMaxHeight())
                }
                WindowSizeClass.COMPACT -> Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    CompactTopBar(features)
                    // Takes the height left between the top bar and the bottom bar.
                    content(features, Modifier.weight(1f).fillMaxWidth())
                    BottomBar(features)
                }
            }

            // Per-feature shell effects for every shown feature, plus the always-on hosts.
            val shown = features.shownFeatures()
            // Reruns whenever the shown list or the current feature changes, cancelling the run
            // before it.
            LaunchedEffect(shown, navigator.currentFeatureId) { ensureSectionSelected(shown, navigator) }
            // Keyed by id so each feature's effects keep their state when features are added,
            // removed or reordered, rather than being matched by position.
            shown.forEach { feature -> key(feature.id) { feature.ShellEffects(features) } }
            ShortcutsHost(features)
            InboxHost(features)
            TrendingEffects(features)
            ControllerModeHost(features)
            MigrationPromptHost(features)

            // The update banner floats at the top edge, clear of any bottom bar.
            UpdateBanner(services, Modifier.align(Alignment.TopEnd).padding(16.dp))
            // The snackbar clears the bottom bar so it is never drawn behind it on compact.
            SnackbarHost(
                hostState = snackbar,
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = if (sizeClass.isCompact) 88.dp else 16.dp),
                snackbar = { data -> androidx.compose.material3.Snackbar(snackbarData = data) },
            )
        }
    }

    // Microsoft sign-in; while a launch is pending it also offers handing that launch to the
    // Minecraft launcher.
    if (shell.microsoftSignInVisible) {
        MicrosoftSignInDialog(
            onClose = shell::onMicrosoftSignInClosed,
            onLaunchVanilla = if (shell.pendingLaunchId != null) shell::usePendingLaunchWithMinecraftLauncher else null,
        )
    }

    OfflinePlayDialog(services, shell)

    // Explains a hand-off to the official launcher, with the ways back. Shown over every surface.
    val handoffNotice by services.officialLauncher.notice.collectAsState()
    handoffNotice?.let { notice ->
        HandoffDialog(
            notice = notice,
            onDismiss = services.officialLauncher::dismissNotice,
            onDisableIntegration = {
                services.officialLauncher.dismissNotice()
                scope.launch {
                    // The notice is already dismissed by this point. The settings write runs
                    // afterwards in the shell scope, so it is cancelled if the shell leaves
                    // composition first.
                    services.settings.update { it.copy(signInMethod = SignInMethod.DIRECT) }
                }
            },
            onOpenSettings = { navigator.selectSection("settings") },
        )
    }
}

// Shows the navigator's current destination, animating between destinations
// unless reduced motion is enabled.
@Composable
private fun ContentArea(context: FeatureContext, modifier: Modifier) {
    val navigator = context.navigator
    val reduced = reducedMotion
    // Transitions run only when the destination's key changes, so a destination with the same key
    // swaps content without animating.
    AnimatedContent(
        targetState = navigator.current,
        modifier = modifier,
        transitionSpec = {
            if (reduced) {
                EnterTransition.None togetherWith ExitTransition.None
            } else {
                (fadeIn(tween(180)) + slideInVertically(tween(220)) { it / 40 }) togetherWith
                    // New content slides up from 1/40 of its height (20px for an 800px area); the
                    // old content fades out in 120 ms, before the 180 ms fade-in ends.
                    fadeOut(tween(120))
            }
        },
        contentKey = { it.key },
    ) { destination ->
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            destination.Content(context)
        }
    }
}

// Draws the app logo beside the product name and version.
@Composable
private fun Wordmark() {
    // Centring vertically keeps the 34 dp logo level with the middle of the two-line text column.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A null content description marks the logo as decorative, so screen readers skip it and
        // announce only the name text beside it.
        Image(
            imageVector = AllavelIcons.logo,
            contentDescription = null,
            modifier = Modifier.size(34.dp),
        )
        Spacer(Modifier.width(10.dp))
        Column {
            Text("Allavel", style = MaterialTheme.typography.titleMedium)
            Text(
                text = "Launcher ${AppInfo.version}",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

// The Sidebar composable stacks the header, the main entries and the footer. On a short window
// the whole column scrolls; otherwise only the main entries scroll, between header and footer.
@Composable
private fun Sidebar(context: FeatureContext, modifier: Modifier) {
    val features = context.shownFeatures()
    val main = features.filter { it.placement == NavPlacement.MAIN }
    // Every placement other than MAIN lands in the footer, so the two lists together hold each
    // shown feature once.
    val footer = features.filter { it.placement != NavPlacement.MAIN }
    BoxWithConstraints(modifier.background(MaterialTheme.colorScheme.surfaceContainerLow)) {
        // Sur une fenêtre peu haute, toute la colonne (en-tête, entrées, pied) défile.
        if (maxHeight < 720.dp) {
            // Here the 2.dp spacing also falls between header, entries and footer.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                SidebarHeader(context)
                SidebarEntries(main, context)
                SidebarBottom(context, footer)
            }
        } else {
            // Here the 2.dp spacing sits only in the inner column, so header and footer touch the
            // entries.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(12.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                SidebarHeader(context)
                // The weight gives this column the height left after header and footer, keeping
                // the footer at the bottom while the entries scroll.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    SidebarEntries(main, context)
                }
                SidebarBottom(context, footer)
            }
        }
    }
}

// Sidebar top row: the wordmark fills the remaining width, the inbox bell sits at the end.
@Composable
private fun SidebarHeader(context: FeatureContext) {
    // Only start padding is set horizontally, so the bell sits flush against the row's end edge.
    Row(
        modifier = Modifier
            .padding(start = 8.dp, top = 8.dp, bottom = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weighted children are measured after the unweighted bell, so the bell keeps its natural
        // size and the wordmark gets only what is left.
        Box(modifier = Modifier.weight(1f)) { Wordmark() }
        // The bell sits in the sidebar top row.
        InboxBell(context)
    }
}

/** The primary destinations, each a [DrawerEntry]. */
@Composable
private fun SidebarEntries(
    main: List<Feature>,
    context: FeatureContext,
) {
    // Entries appear in list order; an empty list draws nothing.
    main.forEach { feature -> DrawerEntry(context, feature) }
}

/** Bottom of the sidebar: downloads, running games, footer entries and the account area. */
@Composable
private fun SidebarBottom(context: FeatureContext, footer: List<Feature>) {
    // These calls emit straight into the caller's layout in call order, so reordering them
    // reorders the sidebar.
    SidebarDownloads(context)
    RunningGames(context)
    // Footer entries sit 2dp apart in their own Column; an empty footer list leaves that Column
    // empty.
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        footer.forEach { feature ->
            DrawerEntry(context, feature)
        }
    }
    // Keeps the account area 8dp clear of the footer entries.
    Spacer(Modifier.height(8.dp))
    AccountArea(context, iconOnly = false)
}

// Draws one navigation item for a feature and selects its section when clicked.
@Composable
private fun DrawerEntry(context: FeatureContext, feature: Feature) {
    // Derived once and reused for the container colour, the icon choice and the accent bar, so all
    // three switch together.
    val selected = context.navigator.currentFeatureId == feature.id
    // This Box lets the accent bar overlay the item's start edge.
    Box {
        val pillShape = MaterialTheme.shapes.medium
        // Unselected items get a fully transparent container, so only the selected item shows a
        // fill.
        NavigationDrawerItem(
            label = { Text(feature.label(LocalLanguage.current), style = MaterialTheme.typography.labelLarge) },
            selected = selected,
            onClick = { context.navigator.selectSection(feature.id) },
            icon = {
                val selectedIconShown = selected
                Icon(
                    if (selectedIconShown) feature.selectedIcon else feature.icon,
                    contentDescription = null,
                    tint = (if (selectedIconShown) feature.selectedIcon else feature.icon).iconTint(),
                )
            },
            shape = pillShape,
            colors = NavigationDrawerItemDefaults.colors(
                selectedContainerColor = MaterialTheme.colorScheme.secondaryContainer,
                unselectedContainerColor = MaterialTheme.colorScheme.surfaceContainerLow.copy(alpha = 0f),
            ),
            modifier = Modifier.height(44.dp),
        )
        // Indicador de activo: segmento vertical de acento a la izquierda.
        if (selected) {
            // Drawn after the item inside the same Box, so the bar sits on top of the pill. In the
            // 44dp row, the 18dp bar leaves 13dp above and below.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 2.dp)
                    .width(3.dp)
                    .height(18.dp)
                    .background(
                        MaterialTheme.extended.accent,
                        androidx.compose.foundation.shape.RoundedCornerShape(2.dp),
                    ),
            )
        }
    }
}

/**
 * Lists the currently running games (when any run): one tappable row per game that opens its instance page,
 * showing a status dot, the instance name and, when known, the session's client mode.
 */
@Composable
private fun RunningGames(
    context: FeatureContext,
) {
    val running by context.services.launcher.running.collectAsState()
    // When nothing is running, nothing is drawn, not even the bottom padding, and the instance
    // list is never collected.
    if (running.isEmpty()) return
    val instancesState by context.services.instances.state.collectAsState()
    // Ids with no matching instance are dropped, so a running game whose instance is no longer
    // listed gets no row. Rows follow the order of the running list.
    val liveInstances = running
        .mapNotNull { id -> instancesState.instances.firstOrNull { it.id == id } }
    Column(
        modifier = Modifier.padding(bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        liveInstances.forEach { instance ->
            val openInstance = remember(context, instance) {
                { context.navigator.push(InstanceDestination(instance.id)) }
            }
            Surface(
                onClick = openInstance,
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.extended.accentContainer,
                contentColor = MaterialTheme.extended.onAccentContainer,
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier
                            .size(8.dp)
                            .background(MaterialTheme.extended.accent, CircleShape),
                    )
                    Spacer(Modifier.width(10.dp))
                    Column {
                        // Kept to one ellipsized line so a long name cannot make the row taller.
                        Text(
                            instance.name,
                            style = MaterialTheme.typography.labelLarge,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        val withClient = rememberSessionClientMode(context, instance.id)
                        // A null mode means it is not known, and the second line is left out
                        // rather than shown as plain.
                        if (withClient != null) Text(
                            if (withClient) ClientStrings.modeClient() else ClientStrings.modePlain(),
                            style = MaterialTheme.typography.labelSmall,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun Rail(context: FeatureContext) {
    val navigator = context.navigator
    val features = context.shownFeatures()
    // partition keeps each group in shownFeatures order, and any placement other than MAIN lands
    // in the footer.
    val (main, footer) = features.partition { it.placement == NavPlacement.MAIN }
    NavigationRail(
        containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
        header = {
            // Vertical "wordmark" for the rail: the enzo logo mark on top, with
            // the bell directly beneath it.
            Image(
                imageVector = AllavelIcons.logo,
                contentDescription = null,
                modifier = Modifier.padding(vertical = 12.dp).size(36.dp),
            )
            InboxBell(context)
        },
    ) {
        // Main sections scroll at the top; footer sections and the account stay at the bottom.
        RailContent(main, context, footer)
    }
}

/** One navigation-rail entry for a feature. */
@Composable
private fun RailEntry(context: FeatureContext, feature: Feature) {
    val navigator = context.navigator
    val selected = navigator.currentFeatureId == feature.id
    // Keyed on context and feature so recomposition reuses the same click lambda. The navigator is
    // read at click time.
    val onSelectFeature = remember(context, feature) {
        { context.navigator.selectSection(feature.id) }
    }
    NavigationRailItem(
        selected = selected,
        onClick = onSelectFeature,
        icon = { NavIcon(context, feature, selected) },
        label = { Text(feature.label(LocalLanguage.current), overflow = TextOverflow.Ellipsis, maxLines = 1) },
    )
}

/** The Library entry's icon is wrapped in the downloads badge; every other
 *  entry renders its icon untouched. */
@Composable
private fun NavIcon(context: FeatureContext, feature: Feature, selected: Boolean) {
    // Built once so the badged and plain branches render the same icon, with the tint taken from
    // whichever vector is shown.
    val icon = @Composable {
        Icon(
            imageVector = if (selected) feature.selectedIcon else feature.icon,
            contentDescription = null,
            tint = (if (selected) feature.selectedIcon else feature.icon).iconTint(),
        )
    }
    // Only the entry whose id matches LibraryFeature gets the badge.
    if (feature.id == LibraryFeature.id) DownloadsBadge(context) { icon() } else icon()
}

@Composable
private fun CompactTopBar(context: FeatureContext) {
    Row(
        modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceContainerLow)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // No content description, since the title text beside it already names the app.
        Image(imageVector = AllavelIcons.logo, contentDescription = null,
            modifier = Modifier.size(28.dp))
        Spacer(Modifier.width(10.dp))
        // The weight takes the leftover width, pushing the bell and account area to the end of the
        // row.
        Text("Allavel", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        InboxBell(context)
        AccountArea(context, iconOnly = true)
    }
}

// Bottom bar with overflow: when more than 5 destinations are shown, MAIN items keep the first
// slots and the rest collapse behind a "More" item.
@Composable
private fun BottomBar(context: FeatureContext) {
    val navigator = context.navigator
    // sortedBy is stable, so MAIN items come first in their given order, then the rest in theirs;
    // this decides which ones keep a slot.
    val ordered = context.shownFeatures().sortedBy { if (it.placement == NavPlacement.MAIN) 0 else 1 }
    // Past five, only four fit so the More item can take the fifth slot: 7 features give 4 items
    // plus More, with 3 in overflow, while exactly 5 show without More.
    val visible = if (ordered.size <= 5) ordered else ordered.take(4)
    val overflow = ordered - visible.toSet()
    val moreOpen = remember { mutableStateOf(false) }
    NavigationBar(containerColor = MaterialTheme.colorScheme.surfaceContainerLow) {
        bottomBarItems(visible, overflow, navigator, context, moreOpen)
    }
}

// The bottom navigation bar's items: one per visible feature, plus a "more"
// item whose dropdown lists the overflow features.

@Composable
private fun RowScope.bottomBarItems(
    visible: List<Feature>,
    overflow: List<Feature>,
    navigator: Navigator,
    ctx: FeatureContext,
    moreOpenState: MutableState<Boolean>,
) {
    // The open flag is owned by the caller, so setting moreOpen here updates the caller's state.
    var moreOpen by moreOpenState

    visible.forEach { feature ->
        val isSelected = navigator.currentFeatureId == feature.id
        NavigationBarItem(
            selected = isSelected,
            onClick = { navigator.selectSection(feature.id) },
            icon = { NavIcon(ctx, feature, isSelected) },
            label = {
                Text(
                    feature.label(LocalLanguage.current),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            },
        )
    }

    // Overflow bucket — only shown when there are hidden features.
    if (overflow.isNotEmpty()) {
        // Highlights the "more" item while the current section is one of the hidden features, so
        // the bar still shows a selection when the active feature is not among the visible items.
        val overflowSelected = overflow.any { it.id == navigator.currentFeatureId }
        // Tapping only opens the menu. Navigation happens when a menu entry is picked.
        NavigationBarItem(
            selected = overflowSelected,
            onClick = { moreOpen = true },
            icon = {
                Box(contentAlignment = Alignment.TopStart) {
                    Icon(
                        imageVector = Icons.Outlined.MoreHoriz,
                        contentDescription = null,
                    )
                    // Placed inside the icon's Box so the menu anchors to the "more" icon instead
                    // of the whole bar item.
                    DropdownMenu(
                        expanded = moreOpen,
                        onDismissRequest = { moreOpen = false },
                    ) {
                        // Each entry closes the menu before navigating, so it does not stay open
                        // over the new section.
                        overflow.forEach { feature ->
                            DropdownMenuItem(
                                text = {
                                    Text(feature.label(LocalLanguage.current))
                                },
                                onClick = {
                                    moreOpen = false
                                    navigator.selectSection(feature.id)
                                },
                                leadingIcon = {
                                    Icon(
                                        imageVector = feature.icon,
                                        contentDescription = null,
                                        tint = feature.icon.iconTint(),
                                    )
                                },
                            )
                        }
                    }
                }
            },
            label = { },
        )
    }
}

@Composable
private fun ColumnScope.RailContent(
    rail: List<Feature>,
    context: FeatureContext,
    footer: List<Feature>,
) {
    // Le scroll se plie en fondu sur les bords haut/bas quand il y a
    // du contenu hors champ.
    val scroll = rememberScrollState()
    // The fades are painted in surfaceContainerLow over the items, so hidden content dissolves
    // into that colour.
    val fade = MaterialTheme.colorScheme.surfaceContainerLow
    // weight(1f) gives the scrolling column only the height left over, keeping the footer and
    // account area pinned below it.
    Column(
        Modifier
            .weight(1f)
            .drawWithContent {
                // Content is drawn first so the gradients land on top of it.
                drawContent()
                val fadePx = 24.dp.toPx()
                if (scroll.canScrollBackward) {
                    drawRect(
                        Brush.verticalGradient(listOf(fade, Color.Transparent), 0f, fadePx),
                        size = Size(size.width, fadePx),
                    )
                }
                if (scroll.canScrollForward) {
                    // The band runs from height - fadePx to height; at density 2 and 400px height,
                    // that is 352 to 400.
                    drawRect(
                        Brush.verticalGradient(
                            listOf(Color.Transparent, fade),
                            size.height - fadePx, size.height,
                        ),
                        topLeft = Offset(0f, size.height - fadePx),
                        size = Size(size.width, fadePx),
                    )
                }
            }
            .verticalScroll(scroll),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        rail.forEach { feature -> RailEntry(context, feature) }
    }
    // Footer entries sit outside the scroll and are always visible.
    footer.forEach { feature -> RailEntry(context, feature) }
    // Compte joueur tout en bas du rail.
    AccountArea(
        context = context,
        iconOnly = true,
        modifier = Modifier.padding(vertical = 8.dp),
    )
}
