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
import com.allavel.launcher.core.localAppServices
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.accessibility
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.core.settings.readableText
import com.allavel.launcher.features.library.InstanceDestination
import com.allavel.launcher.i18n.localLanguage
import com.allavel.launcher.ui.shell.AppShell
import com.allavel.launcher.ui.shell.Navigator
import com.allavel.launcher.ui.shell.ShellController
import com.allavel.launcher.ui.shell.WindowSizeClass
import com.allavel.launcher.ui.shell.localWindowSizeClass
import com.allavel.launcher.ui.theme.AllavelTheme
import com.allavel.launcher.ui.theme.resolveDark
import com.allavel.launcher.ui.window.WindowChrome
import com.allavel.launcher.ui.window.WindowFrame
import com.allavel.launcher.ui.window.breadcrumbText
import java.awt.Toolkit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Wraps the whole launcher UI: provides services/language via composition locals, resolves the
 * theme (dark mode from settings/system or an explicit override), and renders the adaptive [AppShell].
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
    val accessibility = settings.accessibility
    val readable = settings.readableText
    val baseDensity = LocalDensity.current
    val density =
        remember(baseDensity, accessibility.uiScale, readable.textScale) {
            // The UI scale multiplies layout density and the text scale multiplies font scale. For
            // example, a base density of 2.0 with uiScale 1.25 gives 2.5. Keys make a new Density
            // only when one of the three inputs changes.
            Density(
                density = baseDensity.density * accessibility.uiScale,
                fontScale = baseDensity.fontScale * readable.textScale,
            )
        }
    val followSystem = isEnabled(settings, BetaFeature.SYSTEM_MOTION) && settings.followSystemMotion
    // Polls the system's reduced-motion preference once a minute while following the system.
    val systemReduced by
        produceState(false, followSystem) {
            // The producer restarts when followSystem changes. This resets to false, so a
            // previously polled true does not linger after following is turned off.
            if (!followSystem) {
                value = false
                return@produceState
            }
            while (true) {
                value =
                    withContext(Dispatchers.IO) {
                        // The property may be absent or not a Boolean. Errors and nulls both fall
                        // to false through the == true check.
                        runCatching {
                            Toolkit.getDefaultToolkit().getDesktopProperty("win.ui.reducedMotion") as? Boolean
                        }.getOrNull()
                    } == true
                // The delay is where cancellation lands, ending the loop when followSystem changes
                // or the root leaves composition.
                delay(60_000)
            }
        }
    CompositionLocalProvider(
        localAppServices provides services,
        localLanguage provides language,
        LocalDensity provides density,
    ) {
        BoxWithConstraints {
            // maxWidth is in dp under the scaled density above, so a larger uiScale can drop the
            // size class. For example, 1600 px at density 1.25 is 1280 dp.
            val sizeClass = WindowSizeClass.fromWidth(maxWidth)
            CompositionLocalProvider(localWindowSizeClass provides sizeClass) {
                AllavelTheme(
                    dark = dark,
                    textScale = sizeClass.typographyScale,
                    seedColor =
                        if (isEnabled(settings, BetaFeature.THEMES)) settings.accentColor else null,
                    highContrast = accessibility.highContrast,
                    reducedMotion = accessibility.reducedMotion || systemReduced,
                    localeTag = language.localeTag,
                    readableFont = readable.font,
                    websiteStyle = isEnabled(settings, BetaFeature.WEBSITE_STYLE),
                ) {
                    // This is kept as State rather than delegated, so reading .value inside
                    // derivedStateOf recomputes the name when the instance list changes.
                    val instances = services.instances.state.collectAsState()
                    // Breadcrumb text: the current instance's display name on detail pages.
                    val instanceName by
                        remember(navigator, instances) {
                            derivedStateOf {
                                (navigator.current as? InstanceDestination)?.let { dest ->
                                    instances.value.instances.firstOrNull { it.id == dest.instanceId }?.name
                                }
                            }
                        }
                    val sectionLabel =
                        with(navigator) {
                            feature(currentFeatureId)?.label(localLanguage.current)
                        }
                    val breadcrumb = breadcrumbText(sectionLabel, instanceName)
                    WindowFrame(chrome = chrome, breadcrumb = breadcrumb, uiScale = accessibility.uiScale) {
                        AppShell(services, navigator, shell)
                    }
                }
            }
        }
    }
}
