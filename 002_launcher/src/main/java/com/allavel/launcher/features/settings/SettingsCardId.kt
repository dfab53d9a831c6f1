/*
 * Lists every settings card as an enum constant, recording which SettingsSection tab shows it and
 * a lambda that returns the Tr texts a search should match. The keyword lambdas reuse the strings
 * objects the cards themselves display, drawn from many feature packages, so renaming a label also
 * changes what finds its card. Because keywords is a function rather than a list, those strings
 * objects are only read when a caller invokes it, not when the enum is initialised. Several cards
 * can share one section.
 */
package com.allavel.launcher.features.settings

import com.allavel.launcher.features.accounts.OfficialLauncherUiStrings
import com.allavel.launcher.features.aiassist.EnzicaStrings
import com.allavel.launcher.features.collections.CollectionsStrings
import com.allavel.launcher.features.cloudsync.CloudSyncStrings
import com.allavel.launcher.features.controller.ControllerStrings
import com.allavel.launcher.features.gameprofiles.GameProfilesStrings
import com.allavel.launcher.features.hosting.HostingStrings
import com.allavel.launcher.features.importer.ImporterStrings
import com.allavel.launcher.features.modtools.ModToolsStrings
import com.allavel.launcher.features.modules.ModulesStrings
import com.allavel.launcher.features.modwatch.ModWatchStrings
import com.allavel.launcher.features.perf.PerfStrings
import com.allavel.launcher.features.safety.MalwareStrings
import com.allavel.launcher.features.safety.MessageFilterStrings
import com.allavel.launcher.features.safety.SafetySettingsStrings
import com.allavel.launcher.features.telemetry.UsageStrings
import com.allavel.launcher.features.trending.TrendingStrings
import com.allavel.launcher.features.update.UpdateUiStrings
import com.allavel.launcher.i18n.AccountStrings
import com.allavel.launcher.i18n.Tr
import com.allavel.launcher.ui.window.TitleBarStrings

/**
 * Identifica cada tarjeta de ajustes: la pestaña en que está y las palabras
 * por las que el buscador la encuentra.
 *
 * Las palabras clave salen de los mismos textos que pinta la tarjeta, no de
 * una lista aparte.
 */
enum class SettingsCardId(
    val section: SettingsSection,
    /** Palabras por las que esta tarjeta aparece en los resultados. */
    val keywords: () -> List<Tr>,
) {
    /**
     * SettingsStrings.let only shortens the repeated receiver. The list still mixes in
     * TitleBarStrings, so a search for the system title bar option lands on APPEARANCE.
     */
    APPEARANCE(SettingsSection.APPEARANCE, {
        SettingsStrings.let { listOf(it.appearance, it.theme, it.language, TitleBarStrings.useSystemTitleBar) }
    }),
    /**
     * Uses uiScaleLabel and textScaleLabel rather than uiScale and textScale, so the keywords
     * carry no %d placeholders that a search would have to match.
     */
    ACCESSIBILITY(SettingsSection.APPEARANCE, {
        AccessibilityStrings.let { listOf(it.title, it.highContrast, it.reducedMotion, it.uiScaleLabel, it.font, it.textScaleLabel) }
    }),
    CONTROLLER(SettingsSection.APPEARANCE, {
        listOf(ControllerStrings.settingTitle, ControllerStrings.shortcuts)
    }),

    /**
     * The Microsoft and Allavel hints are included, so words that appear only in those
     * explanations still find this card.
     */
    ACCOUNTS(SettingsSection.ACCOUNTS, {
        listOf(
            SettingsStrings.accounts,
            AccountStrings.microsoftAccount,
            AccountStrings.allavelAccount,
            SettingsStrings.microsoftHint,
            SettingsStrings.allavelHint,
            OfficialLauncherUiStrings.method,
        )
    }),
    /**
     * Single-keyword cards match only their one title text.
     */
    MODRINTH_ACCOUNT(SettingsSection.ACCOUNTS, { listOf(CollectionsStrings.account) }),
    CLOUD_SYNC(SettingsSection.ACCOUNTS, { listOf(CloudSyncStrings.title) }),

    // Juego: los valores por defecto de las instancias.
    GAME_DEFAULTS(SettingsSection.GAME, {
        // gameWindowDefault comes from SettingsExtrasStrings rather than the let receiver, so it
        // is written with its full object name.
        SettingsStrings.let {
            listOf(it.gameDefaults, it.memory, it.defaultJvmArgs, it.showSnapshots, SettingsExtrasStrings.gameWindowDefault)
        }
    }),
    // Qué hacer al darle a Jugar y la presencia de Discord.
    LAUNCH_BEHAVIOUR(SettingsSection.GAME, {
        // Both Discord texts are listed, so a search for either the Discord setting or the
        // presence option finds the launch behaviour card.
        listOf(SettingsExtrasStrings.launchBehaviour, SettingsExtrasStrings.discord, SettingsExtrasStrings.discordPresence)
    }),
    DOWNLOADS(SettingsSection.GAME, { SettingsStrings.let { listOf(it.downloads, it.concurrentDownloads) } }),
    PERFORMANCE(SettingsSection.GAME, { listOf(PerfStrings.title) }),
    JAVA(SettingsSection.GAME, { listOf(SettingsStrings.java) }),
    GAME_PROFILES(SettingsSection.GAME, { listOf(GameProfilesStrings.title) }),

    // El relay del alojamiento: su dirección y el cifrado.
    HOSTING(SettingsSection.MODS_SERVERS, {
        listOf(HostingStrings.settingsTitle, HostingStrings.relayAddress, HostingStrings.relayTls)
    }),

    MOD_TOOLS(SettingsSection.MODS_SERVERS, {
        listOf(ModToolsStrings.modsCard, ModToolsStrings.checkSetting)
    }),
    MOD_WATCH(SettingsSection.MODS_SERVERS, { listOf(ModWatchStrings.title) }),

    TRENDING(SettingsSection.MODS_SERVERS, { listOf(TrendingStrings.card) }),

    // Dónde viven los datos: carpetas de datos, registros y papelera.
    STORAGE(SettingsSection.STORAGE, {
        SettingsStrings.let {
            listOf(it.storage, it.dataFolder, it.logsFolder, it.trashFolder)
        }
    }),
    IMPORT(SettingsSection.STORAGE, { listOf(ImporterStrings.library) }),

    /**
     * Seven texts from three strings objects point to this one card, so any of them brings up
     * SAFETY on the PRIVACY tab.
     */
    SAFETY(SettingsSection.PRIVACY, {
        listOf(
            SafetySettingsStrings.streamerTitle,
            MalwareStrings.card,
            MessageFilterStrings.filtersTitle,
            SafetySettingsStrings.crashTitle,
            SafetySettingsStrings.devicesTitle,
            SafetySettingsStrings.privacyTitle,
            SafetySettingsStrings.supportTitle,
        )
    }),
    /**
     * Matches both the card title and the wording of its switch.
     */
    USAGE(SettingsSection.PRIVACY, { listOf(UsageStrings.title, UsageStrings.switch) }),
    AI_ASSIST(SettingsSection.PRIVACY, { listOf(EnzicaStrings.kbSettingsTitle) }),
    /**
     * BetaStrings.hint is included too, so words from the long beta explanation also find this
     * card.
     */
    BETA(SettingsSection.BETA, { listOf(BetaStrings.title, BetaStrings.hint) }),

    /**
     * DEVELOPER_MODE and ABOUT share the ABOUT section. SettingsSection.ABOUT and
     * SettingsCardId.ABOUT are constants of different enums.
     */
    DEVELOPER_MODE(SettingsSection.ABOUT, { listOf(ModulesStrings.developerMode) }),
    /**
     * The UpdateUiStrings texts make the update check and auto-check options findable under this
     * card.
     */
    ABOUT(SettingsSection.ABOUT, {
        listOf(SettingsStrings.about, SettingsStrings.website, SettingsStrings.contact, UpdateUiStrings.checkNow, UpdateUiStrings.autoCheck)
    }),
}
