package com.allavel.launcher

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.LocalAppServices
import com.allavel.launcher.core.platform.SystemMotion
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.core.settings.accessibility
import com.allavel.launcher.core.settings.readableText
import com.allavel.launcher.features.library.InstanceDestination
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.ui.shell.AppShell
import com.allavel.launcher.ui.shell.LocalWindowSizeClass
import com.allavel.launcher.ui.shell.Navigator
import com.allavel.launcher.ui.shell.ShellController
import com.allavel.launcher.ui.shell.WindowSizeClass
import com.allavel.launcher.ui.theme.AllavelTheme
import com.allavel.launcher.ui.theme.resolveDark
import com.allavel.launcher.ui.window.WindowChrome
import com.allavel.launcher.ui.window.WindowFrame
import com.allavel.launcher.ui.window.breadcrumbText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The launcher root. The entire composition runs inside the DI [LocalAppServices]
 * provider AND [AllavelTheme].
 *
 * [darkOverride]: if non-null the theme is driven directly by it. Otherwise
 * [resolveDark] resolves the active scheme from the user's persisted
 * [com.allavel.launcher.core.settings.ThemeMode].
 */
@Composable
fun LauncherRoot(
    services: AppServices,
    navigator: Navigator,
    shell: ShellController,
    darkOverride: Boolean? = null,
    chrome: WindowChrome? = null,
) {
    val settings by services.settings.state.collectAsState()
    val language = settings.language.resolve()
    val dark = darkOverride ?: resolveDark(settings.themeMode)
    val a11y = settings.accessibility
    val readable = settings.readableText

    // whole-interface scale (UI scale + text scale): scaling the density scales all
    // dp sizes (touch targets, spacing) and text (sp).
    val baseDensity = LocalDensity.current
    val uiScale = a11y.uiScale
    val textScale = readable.textScale
    // Keyed on the two scale values so a settings change yields a new Density. For example, base
    // density 2.0 with uiScale 1.25 gives 2.5, and fontScale 1.0 with textScale 1.2 gives 1.2.
    val scaledDensity = remember(baseDensity, uiScale, textScale) {
        Density(baseDensity.density * a11y.uiScale, baseDensity.fontScale * readable.textScale)
    }

    // effective reduced motion = user setting OR the OS/system signal (the latter only
    // when the SYSTEM_MOTION beta feature and "follow system motion" are both on).
    // The system signal is polled once a minute.
    val followSystem = settings.isEnabled(BetaFeature.SYSTEM_MOTION) && settings.followSystemMotion
    // Keyed on followSystem, so toggling it cancels the polling loop and restarts this producer.
    val systemReduced by produceState(initialValue = false, followSystem) {
        // Resets to false so a true value from an earlier run does not linger after following is
        // turned off.
        if (!followSystem) {
            value = false
            return@produceState
        }
        while (true) {
            // Runs on the IO dispatcher so the probe never blocks composition. Any result other
            // than true, including null, counts as not reduced.
            value = withContext(Dispatchers.IO) { SystemMotion.prefersReducedMotion() } == true
            // 60 000 ms, so a change in the OS setting shows up to a minute late.
            delay(60_000)
        }
    }

    // The scaled density is provided outside BoxWithConstraints, so maxWidth is measured in scaled
    // dp. A 1000 px window at density 2.5 reads as 400 dp, so raising the UI scale can move the
    // window into a smaller size class.
    CompositionLocalProvider(
        LocalAppServices provides services,
        LocalLanguage provides language,
        LocalDensity provides scaledDensity,
    ) {
        BoxWithConstraints {
            // the window size class (from the available width) drives the type scale
            val windowSize = WindowSizeClass.fromWidth(maxWidth)
            CompositionLocalProvider(LocalWindowSizeClass provides windowSize) {
                val sizeScale = windowSize.typographyScale
                AllavelTheme(
                    dark = dark,
                    typographyScale = sizeScale,
                    // theme accent color applies only when the THEMES feature is enabled
                    accent = if (settings.isEnabled(BetaFeature.THEMES)) settings.accentColor else null,
                    highContrast = a11y.highContrast,
                    reducedMotion = a11y.reducedMotion || systemReduced,
                    locale = language.localeTag,
                    // readable text: chosen font reaches the whole typography scale
                    font = readable.font,
                    website = settings.isEnabled(BetaFeature.WEBSITE_STYLE),
                ) {
                // instance index (to render the page name in the top bar)
                val instancesState = services.instances.state.collectAsState()
                // derivedStateOf re-reads navigator.current and the instance list. It yields null
                // off instance routes or when no instance has the id.
                val currentInstance = remember(navigator, instancesState) {
                    derivedStateOf {
                        (navigator.current as? com.allavel.launcher.features.library.InstanceDestination)?.let { d ->
                            instancesState.value.instances.firstOrNull { it.id == d.instanceId }?.name
                        }
                    }
                }

                // breadcrumb: the current section's label, followed by the instance name
                // when the current route is an instance route.
                val currentFeature = navigator.feature(navigator.currentFeatureId)
                // This is the language provided above, read back through the local.
                val sectionLabel = currentFeature?.label(LocalLanguage.current)
                val breadcrumb = com.allavel.launcher.ui.window.breadcrumbText(
                    section = sectionLabel,
                    page = currentInstance.value,
                )
                // the window frame wraps the shell and shows the breadcrumb as its title.
                WindowFrame(
                    chrome = chrome,
                    sectionTitle = breadcrumb,
                    uiScale = a11y.uiScale,
                ) {
                    AppShell(services = services, navigator = navigator, shell = shell)
                }
                }
            }
        }
    }
}
