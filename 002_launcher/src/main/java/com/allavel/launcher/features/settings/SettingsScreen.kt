/*
 * Draws the settings hub and the cards it draws itself. SettingsScreen holds the search text and a
 * separate beta filter, asks SettingsSearch which sections survive the query, and picks the shown
 * section from SettingsNavigation.selected. visibleCards then narrows that section's cards, and
 * SettingsCardContent maps each card id to its composable. Several cards read
 * services.settings.state as a flow and write back only through services.settings.update with a
 * copy of the current value, so a control shows the stored value once the update lands. Cards
 * owned by other features are only dispatched here; their content lives in those features.
 */
package com.allavel.launcher.features.settings

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Coffee
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.Science
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.allavel.launcher.ui.components.Formatters
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.allavel.launcher.auth.allavel.AllavelAuthState
import com.allavel.launcher.auth.microsoft.OfflineAccountStrings
import com.allavel.launcher.core.AppInfo
import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.core.settings.ThemeMode
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.trash.TrashDestination
import com.allavel.launcher.features.trash.TrashStrings
import com.allavel.launcher.core.update.UpdateState
import com.allavel.launcher.core.update.UpdateStrings
import com.allavel.launcher.features.accounts.OfficialLauncherSettings
import com.allavel.launcher.features.aiassist.AiAssistSettingsSection
import com.allavel.launcher.features.cloudsync.CloudSync
import com.allavel.launcher.features.cloudsync.CloudSyncIcon
import com.allavel.launcher.features.cloudsync.CloudSyncSettings
import com.allavel.launcher.features.cloudsync.CloudSyncStrings
import com.allavel.launcher.features.collections.ModrinthAccountSettingsSection
import com.allavel.launcher.features.controller.ControllerSettingsSection
import com.allavel.launcher.features.gameprofiles.GameProfilesSettings
import com.allavel.launcher.features.gameprofiles.GameProfilesStrings
import com.allavel.launcher.features.hosting.HostingSettingsSection
import com.allavel.launcher.features.importer.ui.ImportSettingsSection
import com.allavel.launcher.features.modtools.ModToolsSettingsSection
import com.allavel.launcher.features.modules.DeveloperModeSettingsSection
import com.allavel.launcher.features.modwatch.ModWatchSettingsSection
import com.allavel.launcher.features.perf.PerformanceSettingsSection
import com.allavel.launcher.features.safety.SafetySettingsSection
import com.allavel.launcher.features.telemetry.UsageSettingsSection
import com.allavel.launcher.features.trending.TrendingSettingsSection
import com.allavel.launcher.features.update.UpdateAboutCheck
import com.allavel.launcher.features.update.UpdateUiStrings
import com.allavel.launcher.game.java.InstalledRuntime
import com.allavel.launcher.i18n.AccountStrings
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.LanguagePreference
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.ConfirmDialog
import com.allavel.launcher.ui.components.ScreenHeader
import com.allavel.launcher.ui.components.ScrollableTabStrip
import com.allavel.launcher.ui.components.Selector
import com.allavel.launcher.ui.components.StripTab
import com.allavel.launcher.ui.components.Switch
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.lang.management.ManagementFactory
import kotlin.math.roundToInt

/**
 * The settings hub: a search field, one tab per [SettingsSection] and the cards of the selected
 * section ([SettingsCardId]). A search keeps only the sections and cards whose texts match, and
 * becomes the filter of the beta list ([SettingsSearch.betaFilterAfter]).
 */
@Composable
fun SettingsScreen(context: FeatureContext) {
    // The current display language is also a remember key below, so the filtered sections are
    // rebuilt when the language changes as well as when the query does.
    val language = LocalLanguage.current
    val compact = context.windowSize.isCompact
    // Compact windows get 16dp of side padding instead of 28dp, applied to both the header block
    // and the scrolling cards so their edges line up.
    val padding = if (compact) 16.dp else 28.dp
    // The raw search text; it is trimmed only when shown in the no-match note.
    var query by remember { mutableStateOf("") }
    // The beta card's own filter, kept apart from the query; the search field moves it along
    // through betaFilterAfter, and the beta card can change it directly through
    // onBetaFilterChange.
    var betaFilter by remember { mutableStateOf("") }
    // A search only ever narrows the tabs; with nothing left the selected section stays shown
    // under the "no match" note.
    val sections = remember(query, language) { SettingsSearch.sections(query, language) }
    // takeIf keeps the stored choice only while it is still among the filtered tabs, otherwise the
    // first remaining tab is shown; this fallback is not written back through select, so clearing
    // the search returns to the stored tab. It is null only when no section matches.
    val section = SettingsNavigation.selected.takeIf { it in sections } ?: sections.firstOrNull()
    // One scroll state shared by the scrolling column and the scrollbar so both move together.
    val scroll = rememberScrollState()

    // The outer column splits the screen into a fixed header (title, search, tabs) and a weighted
    // area below that scrolls on its own.
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.padding(start = padding, top = 20.dp, end = padding)) {
            ScreenHeader(SettingsStrings.title(), subtitle = SettingsStrings.subtitle())
            Spacer(Modifier.height(8.dp))
            // onValueChange calls betaFilterAfter with the old query before overwriting it, so the
            // helper can compare the previous and new text; swapping the two lines would pass the
            // new text twice.
            OutlinedTextField(
                value = query,
                onValueChange = {
                    betaFilter = SettingsSearch.betaFilterAfter(query, it, betaFilter)
                    query = it
                },
                modifier = Modifier.widthIn(max = 480.dp).fillMaxWidth(),
                placeholder = { Text(SettingsSectionStrings.searchHint()) },
                leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
                trailingIcon = {
                    if (query.isNotEmpty()) {
                        // Clearing runs the same betaFilterAfter step with an empty new text, so
                        // the beta filter follows a cleared search just as it follows typing.
                        IconButton(onClick = {
                            betaFilter = SettingsSearch.betaFilterAfter(query, "", betaFilter)
                            query = ""
                        }) { Icon(Icons.Outlined.Close, contentDescription = CommonStrings.close()) }
                    }
                },
                singleLine = true,
            )
            Spacer(Modifier.height(8.dp))
            // With no section left the tab strip is left out entirely, and the no-match note below
            // takes its place.
            if (sections.isNotEmpty()) {
                // indexOf returns -1 for a section missing from the list, and coerceAtLeast(0)
                // keeps the index valid; a tab click stores the choice through
                // SettingsNavigation.select, which is what the next composition reads.
                ScrollableTabStrip(
                    sections.map { StripTab(it.title()(), it.icon) },
                    sections.indexOf(section).coerceAtLeast(0),
                    { SettingsNavigation.select(sections[it]) },
                )
            }
            Spacer(Modifier.height(12.dp))
        }
        // weight(1f) gives the scrolling area all the height left under the header, so only the
        // cards scroll.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            Column(
                Modifier.fillMaxSize().verticalScroll(scroll).padding(start = padding, end = padding, bottom = 20.dp),
            ) {
                // Cards are capped at 860dp wide, with 16dp between them.
                Column(Modifier.widthIn(max = 860.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    // Only reached when the search left no section at all.
                    if (section == null) {
                        Text(
                            SettingsSectionStrings.noMatch(query.trim()),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    } else {
                        // Each card gets the current beta filter and a setter, though only the
                        // beta card uses them.
                        for (card in visibleCards(section, query, language)) {
                            SettingsCardContent(card, context, betaFilter) { betaFilter = it }
                        }
                    }
                }
            }
            // The scrollbar is drawn over the right edge of the same box and reads the shared
            // scroll state.
            VerticalScrollbar(
                adapter = rememberScrollbarAdapter(scroll),
                modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
            )
        }
    }
}

/** The tab icon of each section. */
private val SettingsSection.icon: ImageVector
    get() = when (this) {
        // The when has no else branch, so it compiles only while every section has an icon listed
        // here.
        SettingsSection.APPEARANCE -> Icons.Outlined.Palette
        SettingsSection.ACCOUNTS -> Icons.Outlined.AccountCircle
        SettingsSection.GAME -> Icons.Outlined.SportsEsports
        SettingsSection.MODS_SERVERS -> Icons.Outlined.Extension
        SettingsSection.STORAGE -> Icons.Outlined.Folder
        SettingsSection.PRIVACY -> Icons.Outlined.Shield
        SettingsSection.BETA -> Icons.Outlined.Science
        SettingsSection.ABOUT -> Icons.Outlined.Info
    }

/**
 * The cards of [section] that [query] finds: all of them when the query is blank or names the
 * section itself, else those whose keywords match (the beta card also when a beta feature does).
 */
private fun visibleCards(section: SettingsSection, query: String, language: Language): List<SettingsCardId> {
    // Example: a query that matches the section's own title returns every card of that section
    // unfiltered, as does a blank query.
    if (query.isBlank() || SettingsSearch.matches(query, section.title().resolve(language))) return section.cards
    // Each card's keywords are resolved in the current language and joined with spaces into one
    // text to match. Since && binds tighter than ||, the extra clause keeps the beta card alone,
    // and only when some beta feature matches the query, even if the card's own keywords don't.
    return section.cards.filter { card ->
        SettingsSearch.matches(query, card.keywords().joinToString(" ") { it.resolve(language) }) ||
            card == SettingsCardId.BETA && SettingsSearch.betaFeatures(query, language).isNotEmpty()
    }
}

/**
 * One card of the hub. Cards whose content belongs to another feature are drawn by that feature
 * (its settings section composable) and are placed here as that feature is built.
 */
@Composable
private fun SettingsCardContent(
    card: SettingsCardId,
    context: FeatureContext,
    betaFilter: String,
    onBetaFilterChange: (String) -> Unit,
) {
    // No else branch here either, so a new card id fails to compile until it is mapped to a
    // composable.
    when (card) {
        SettingsCardId.APPEARANCE -> AppearanceCard(context)
        SettingsCardId.ACCESSIBILITY -> AccessibilitySection(context)
        SettingsCardId.ACCOUNTS -> AccountsCard(context)
        SettingsCardId.GAME_DEFAULTS -> GameDefaultsCard(context)
        SettingsCardId.LAUNCH_BEHAVIOUR -> LaunchBehaviourSection(context)
        SettingsCardId.DOWNLOADS -> DownloadsCard(context)
        SettingsCardId.JAVA -> JavaCard(context)
        SettingsCardId.STORAGE -> StorageCard(context)
        SettingsCardId.USAGE -> UsageSettingsSection(context)
        // The beta card is the only one that receives the filter and can change it.
        SettingsCardId.BETA -> BetaFeaturesSection(context, betaFilter, onBetaFilterChange)
        SettingsCardId.ABOUT -> AboutCard(context)
        SettingsCardId.CONTROLLER -> ControllerSettingsSection(context)
        // While CloudSync is off this branch draws nothing, so the card id stays in the list but
        // leaves no visible card.
        SettingsCardId.CLOUD_SYNC -> if (CloudSync.enabled(context.services)) {
            SettingsCard(CloudSyncStrings.title(), CloudSyncIcon) { CloudSyncSettings(context) }
        }
        // Profiles are wrapped in a SettingsCard here and get the services only, not the whole
        // feature context.
        SettingsCardId.GAME_PROFILES -> SettingsCard(GameProfilesStrings.title(), Icons.Outlined.Tune) {
            GameProfilesSettings(context.services)
        }
        SettingsCardId.HOSTING -> HostingSettingsSection(context)
        SettingsCardId.MOD_TOOLS -> ModToolsSettingsSection(context)
        SettingsCardId.TRENDING -> TrendingSettingsSection(context)
        SettingsCardId.AI_ASSIST -> AiAssistSettingsSection(context)
        SettingsCardId.SAFETY -> SafetySettingsSection(context)
        SettingsCardId.PERFORMANCE -> PerformanceSettingsSection(context)
        SettingsCardId.MOD_WATCH -> ModWatchSettingsSection(context)
        SettingsCardId.IMPORT -> ImportSettingsSection(context)
        SettingsCardId.MODRINTH_ACCOUNT -> ModrinthAccountSettingsSection(context)
        SettingsCardId.DEVELOPER_MODE -> DeveloperModeSettingsSection(context)
    }
}

/* Appearance */

@Composable
private fun AppearanceCard(context: FeatureContext) {
    // Both selectors write through services.settings.update with a copy, so each choice is stored
    // at once and read back from the collected state.
    val services = context.services
    val settings by services.settings.state.collectAsState()
    // getValue throws for a missing key, so every ThemeMode must have a label in this map.
    val themeLabels = mapOf(
        ThemeMode.SYSTEM to SettingsStrings.themeSystem(),
        ThemeMode.LIGHT to SettingsStrings.themeLight(),
        ThemeMode.DARK to SettingsStrings.themeDark(),
    )
    // The language the screen is currently shown in; labels below are resolved in it and its
    // machine-translated flag drives the hint.
    val language = LocalLanguage.current
    // "Automatic" names the language it resolves to; machine-translated languages are marked beta.
    val languageLabels = LanguagePreference.entries.associateWith { pref ->
        val lang = pref.language
        when {
            // The automatic preference has no language of its own, so its label names the language
            // AUTO resolves to right now, e.g. it would show that language's native name inside
            // the languageAuto text.
            lang == null -> SettingsStrings.languageAuto.resolve(language, LanguagePreference.AUTO.resolve().nativeName)
            // Beta languages show their native name inside the languageBeta text; all others show
            // the native name alone.
            lang.beta -> SettingsStrings.languageBeta.resolve(language, lang.nativeName)
            else -> lang.nativeName
        }
    }
    SettingsCard(SettingsStrings.appearance(), Icons.Outlined.Palette) {
        // Every ThemeMode entry is offered; the current one is read from the stored settings.
        Selector(
            title = SettingsStrings.theme(),
            options = ThemeMode.entries,
            selected = settings.themeMode,
            getLabel = { themeLabels.getValue(it) },
            onSelected = { mode -> services.settings.update { it.copy(themeMode = mode) } },
            modifier = Modifier.fillMaxWidth(),
        )
        // The hint under the language selector appears only while the current display language is
        // marked machine-translated.
        Selector(
            title = SettingsStrings.language(),
            options = LanguagePreference.entries,
            selected = settings.language,
            getLabel = { languageLabels.getValue(it) },
            onSelected = { pref -> services.settings.update { it.copy(language = pref) } },
            modifier = Modifier.fillMaxWidth(),
            hint = if (language.machineTranslated) SettingsStrings.languageMachineNote() else null,
        )
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        // Further appearance controls follow the divider inside the same card.
        AppearanceExtras(context)
    }
}

/* Accounts */

@Composable
private fun AccountsCard(context: FeatureContext) {
    val services = context.services
    // The account state holds the Microsoft list, the offline list and the active Microsoft id
    // that the rows below compare against.
    val accounts by services.microsoft.state.collectAsState()
    // The second sign-in state, used at the bottom of the card to choose between the signed-in row
    // and the sign-in button.
    val allavel by services.allavel.state.collectAsState()
    // With no matching active id the first account is the one in use, as in the account menu.
    val active = accounts.microsoft.find { it.id == accounts.activeMicrosoftId } ?: accounts.microsoft.firstOrNull()
    SettingsCard(SettingsStrings.accounts(), Icons.Outlined.AccountCircle) {
        Text(AccountStrings.microsoftAccount(), style = MaterialTheme.typography.labelLarge)
        Text(
            SettingsStrings.microsoftHint(),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The empty note covers the Microsoft list only; offline accounts are still listed under
        // it.
        if (accounts.microsoft.isEmpty()) {
            Text(SettingsStrings.noMicrosoft(), style = MaterialTheme.typography.bodyMedium)
        }
        // The account a remove button asks about: its name and how it is removed.
        var removing by remember { mutableStateOf<Pair<String, () -> Unit>?>(null) }
        accounts.microsoft.forEach { account ->
            LabeledRow(account.name) {
                Row {
                    // The account already in use gets no "use" button, only a remove button.
                    if (account.id != active?.id) {
                        TextButton(onClick = { services.microsoft.setActive(account.id) }) { Text(SettingsStrings.useAccount()) }
                    }
                    // Remove doesn't act directly: it stores the name and a removal lambda, and
                    // the confirm dialog below runs that lambda.
                    TextButton(onClick = { removing = account.name to { services.microsoft.remove(account.id) } }) { Text(AccountStrings.removeAccount()) }
                }
            }
        }
        accounts.offline.forEach { account ->
            LabeledRow(account.name, OfflineAccountStrings.offlineAccount()) {
                // Offline accounts are removed through removeOffline on the same service, using
                // the same confirmation path.
                TextButton(onClick = { removing = account.name to { services.microsoft.removeOffline(account.id) } }) { Text(AccountStrings.removeAccount()) }
            }
        }
        // The dialog shows while a pending removal is set; dismissing clears it, and confirming
        // runs the stored removal.
        removing?.let { (name, remove) ->
            ConfirmDialog(
                title = AccountStrings.removeAccount(),
                body = AccountStrings.removeAccountConfirm(name),
                onConfirm = remove,
                onDismiss = { removing = null },
                destructive = true,
            )
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        // Separate settings for the official launcher's accounts sit between the two account
        // groups.
        OfficialLauncherSettings(context)
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        Text(AccountStrings.allavelAccount(), style = MaterialTheme.typography.labelLarge)
        Text(
            SettingsStrings.allavelHint(),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The account area's Allavel rows: the signed-in user with sign-out, or sign-in (cancel while it runs).
        when (val state = allavel) {
            is AllavelAuthState.SignedIn -> LabeledRow(state.user.name ?: state.user.email ?: state.user.userId, state.user.email) {
                TextButton(onClick = { context.shell.signOutAllavel() }) { Text(AccountStrings.signOut()) }
            }
            // While a sign-in is running, as reported by the shell, the button cancels it instead
            // of starting another.
            AllavelAuthState.SignedOut -> if (context.shell.allavelSignInInProgress) {
                TextButton(onClick = { context.shell.cancelAllavelSignIn() }) { Text(AccountStrings.cancelAllavelSignIn()) }
            } else TextButton(onClick = { context.shell.signInAllavel() }) { Text(AccountStrings.signInAllavel()) }
        }
    }
}

/* Game */

/** Physical memory of this computer in MB, or null when the JVM can't tell. */
private fun systemMemoryMb(): Int? = runCatching {
    // The cast to the com.sun.management bean throws on a JVM that doesn't provide it, and
    // runCatching turns that into null. Example: 17179869184 bytes / (1024 * 1024) gives 16384 MB.
    val os = ManagementFactory.getOperatingSystemMXBean() as com.sun.management.OperatingSystemMXBean
    (os.totalMemorySize / (1024 * 1024)).toInt()
}.getOrNull()

/**
 * Default memory, snapshot visibility and default JVM arguments for the game, plus a reset for the
 * memory and argument fields.
 */
@Composable
private fun GameDefaultsCard(context: FeatureContext) {
    val services = context.services
    val settings by services.settings.state.collectAsState()
    // Remembered so the memory query runs once per entry into the composition, not on each
    // recomposition.
    val systemMb = remember { systemMemoryMb() }
    SettingsCard(SettingsStrings.gameDefaults(), Icons.Outlined.Tune) {
        // The drag value is local; the setting is written once the drag settles.
        var maxMb by remember(settings.defaultMaxMemoryMb) { mutableStateOf(settings.defaultMaxMemoryMb.toFloat()) }
        // The slider's top is the system memory, or 16384 when unknown, raised to at least 2048
        // and rounded down to a multiple of 512. Example: 15923 MB gives 15923 / 512 = 31, then 31
        // * 512 = 15872; 1500 MB is raised to 2048.
        val top = ((systemMb ?: 16384).coerceAtLeast(2048) / 512) * 512
        Text(
            SettingsStrings.memory() + ": " + Formatters.memoryMb(maxMb.roundToInt()),
            style = MaterialTheme.typography.bodyLarge,
        )
        // The shown value is clamped into the range so a stored value outside it still draws. Drag
        // values snap to 512: 3000 / 512 = 5.86 rounds to 6, giving 3072. On release the max is
        // stored and the min is lowered to it if larger, keeping min ≤ max, e.g. min 4096 with max
        // 2048 becomes 2048.
        Slider(
            value = maxMb.coerceIn(1024f, top.toFloat()),
            // Snaps to 512 MB steps.
            onValueChange = { maxMb = ((it / 512).roundToInt() * 512).toFloat() },
            valueRange = 1024f..top.toFloat(),
            onValueChangeFinished = {
                val mb = maxMb.roundToInt()
                services.settings.update { it.copy(defaultMaxMemoryMb = mb, defaultMinMemoryMb = minOf(it.defaultMinMemoryMb, mb)) }
            },
        )
        // The total memory line appears only when the JVM reported it.
        systemMb?.let {
            Text(
                SettingsStrings.systemMemory(Formatters.memoryMb(it)),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The snapshot switch is stored as soon as it is toggled.
        LabeledRow(SettingsStrings.showSnapshots()) {
            Switch(
                checked = settings.showSnapshots,
                onCheckedChange = { v -> services.settings.update { it.copy(showSnapshots = v) } },
            )
        }
        // The JVM arguments are stored on every keystroke, not when the field loses focus.
        OutlinedTextField(
            value = settings.defaultJvmArgs,
            onValueChange = { v -> services.settings.update { it.copy(defaultJvmArgs = v) } },
            label = { Text(SettingsStrings.defaultJvmArgs()) },
            supportingText = { Text(SettingsStrings.defaultJvmArgsHint()) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Reset builds a fresh default LauncherSettings and copies only the two memory fields and
        // the JVM arguments from it; every other setting is left as it is.
        TextButton(onClick = {
            val defaults = com.allavel.launcher.core.settings.LauncherSettings()
            services.settings.update {
                it.copy(
                    defaultMinMemoryMb = defaults.defaultMinMemoryMb,
                    defaultMaxMemoryMb = defaults.defaultMaxMemoryMb,
                    defaultJvmArgs = defaults.defaultJvmArgs,
                )
            }
        }) { Text(SettingsStrings.resetDefaults()) }
        DedicatedGpuSetting(context)
        GameDefaultsAdvanced(context)
    }
}

/**
 * The number of parallel downloads, chosen on a slider and stored when the drag ends.
 */
@Composable
private fun DownloadsCard(context: FeatureContext) {
    val services = context.services
    val settings by services.settings.state.collectAsState()
    SettingsCard(SettingsStrings.downloads(), Icons.Outlined.Download) {
        // Local slider value keyed on the stored count, so it resets whenever the stored value
        // changes.
        var parallel by remember(settings.concurrentDownloads) { mutableStateOf(settings.concurrentDownloads.toFloat()) }
        Text(SettingsStrings.concurrentDownloads(parallel.roundToInt()), style = MaterialTheme.typography.bodyLarge)
        // The range 1..16 with steps = 14 gives 16 stops, one per whole number; the value is
        // rounded during the drag and written only on release.
        Slider(
            value = parallel.coerceIn(1f, 16f),
            onValueChange = { parallel = it.roundToInt().toFloat() },
            valueRange = 1f..16f,
            steps = 14,
            onValueChangeFinished = {
                val n = parallel.roundToInt()
                services.settings.update { it.copy(concurrentDownloads = n) }
            },
        )
    }
}

/**
 * Lists the installed Java runtimes, each with a button that opens its folder.
 */
@Composable
private fun JavaCard(context: FeatureContext) {
    val services = context.services
    // Read on IO each time the card enters the composition; newest major version first.
    val runtimes by produceState<List<InstalledRuntime>?>(null) {
        value = withContext(Dispatchers.IO) {
            runCatching { services.javaRuntimes.installed().sortedWith(RuntimeMajorVersionComparator()) }.getOrDefault(emptyList())
        }
    }
    SettingsCard(SettingsStrings.java(), Icons.Outlined.Coffee) {
        Text(
            SettingsStrings.javaHint(),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Compared with true so the null loading state doesn't count as empty.
        if (runtimes?.isEmpty() == true) {
            Text(SettingsStrings.noRuntimes(), style = MaterialTheme.typography.bodyMedium)
        }
        runtimes?.forEach { runtime ->
            LabeledRow("Java ${runtime.marker.majorVersion}", "${runtime.marker.version} · ${runtime.directory}") {
                IconButton(onClick = { DesktopIntegration.openFolder(runtime.directory) }) {
                    Icon(Icons.Outlined.FolderOpen, contentDescription = CommonStrings.openFolder())
                }
            }
        }
    }
}

/* Storage */

@Composable
private fun StorageCard(context: FeatureContext) {
    val paths = context.services.paths
    SettingsCard(SettingsStrings.storage(), Icons.Outlined.Folder) {
        // Three fixed rows for the data, logs and trash folders, each showing the absolute path
        // and a button that opens the folder.
        for ((title, folder) in listOf(
            SettingsStrings.dataFolder() to paths.root,
            SettingsStrings.logsFolder() to paths.logs,
            SettingsStrings.trashFolder() to paths.trash,
        )) {
            LabeledRow(title, folder.toAbsolutePath().toString()) {
                IconButton(onClick = { DesktopIntegration.openFolder(folder) }) {
                    Icon(Icons.Outlined.FolderOpen, contentDescription = CommonStrings.openFolder())
                }
            }
        }
        // The row that opens the trash view appears only while the UNDO_TRASH beta feature is on;
        // it pushes the trash destination onto the navigator.
        if (rememberBeta(BetaFeature.UNDO_TRASH)) {
            LabeledRow(TrashStrings.open(), TrashStrings.openHint()) {
                OutlinedButton(onClick = { context.navigator.push(TrashDestination) }) { Text(TrashStrings.title()) }
            }
        }
    }
}

/* About */

@Composable
private fun AboutCard(context: FeatureContext) {
    val services = context.services
    val settings by services.settings.state.collectAsState()
    val update by services.updates.state.collectAsState()
    // Scope for the manual update check, tied to this card's place in the composition.
    val scope = rememberCoroutineScope()
    // The check object is built once per services instance and called as a function inside the
    // coroutine.
    val check = remember(services) { UpdateAboutCheck(services) }
    SettingsCard(SettingsStrings.about(), Icons.Outlined.Info) {
        Text(SettingsStrings.aboutBody(AppInfo.VENDOR), style = MaterialTheme.typography.bodyMedium)
        Text(
            UpdateUiStrings.currentVersion(AppInfo.version),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The button is disabled and relabelled while the update state is Checking, so a
            // second check can't be started from here.
            OutlinedButton(
                onClick = { scope.launch { check() } },
                enabled = update != UpdateState.Checking,
            ) {
                Text(if (update == UpdateState.Checking) UpdateUiStrings.checking() else UpdateUiStrings.checkNow())
            }
        }
        // The outcome of the last check, in one line.
        when (val s = update) {
            is UpdateState.UpToDate -> UpdateStrings.upToDate(s.version)
            is UpdateState.Available -> UpdateStrings.available(s.update.version)
            is UpdateState.NotPublished -> UpdateStrings.nothingForPlatform()
            is UpdateState.Failed -> s.message.resolve(LocalLanguage.current)
            else -> null
        }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        // Automatic update checks are toggled here and stored immediately, like the two switches
        // below.
        LabeledRow(UpdateUiStrings.autoCheck(), UpdateUiStrings.autoCheckHint()) {
            Switch(
                checked = settings.checkForUpdates,
                onCheckedChange = { v -> services.settings.update { it.copy(checkForUpdates = v) } },
            )
        }
        LabeledRow(UpdateUiStrings.earlyUpdates(), UpdateUiStrings.earlyUpdatesHint()) {
            Switch(
                checked = settings.earlyUpdates,
                onCheckedChange = { v -> services.settings.update { it.copy(earlyUpdates = v) } },
            )
        }
        LabeledRow(UpdateUiStrings.reportHealth(), UpdateUiStrings.reportHealthHint()) {
            Switch(
                checked = settings.reportUpdateHealth,
                onCheckedChange = { v -> services.settings.update { it.copy(reportUpdateHealth = v) } },
            )
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        // The website row shows the address and opens it in the browser.
        LabeledRow(SettingsStrings.website(), AppInfo.WEBSITE) {
            TextButton(onClick = { DesktopIntegration.openUrl(AppInfo.WEBSITE) }) { Text(CommonStrings.openInBrowser()) }
        }
        // The contact row only shows the address; its trailing content is empty.
        LabeledRow(SettingsStrings.contact(), AppInfo.CONTACT) {}
        Text(
            SettingsStrings.fontCredit(),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
