package com.allavel.launcher

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.features.FeatureRegistry
import com.allavel.launcher.features.library.launchLinks
import com.allavel.launcher.ui.shell.Navigator
import com.allavel.launcher.ui.shell.openDeepLink
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

/** P1-04 deep links and P1-07 navigation, through the services main builds. */
class NavigationTest {
    @TempDir
    lateinit var root: Path

    @Test
    fun `deep links open the section they name and navigation goes back`() {
        val services = AppServices(LauncherPaths(root).ensureCreated())
        try {
            val navigator = Navigator(FeatureRegistry.features(services))
            // As the shell registers it.
            services.deepLinks.register("open") { uri -> runBlocking { openDeepLink(uri, navigator, services) } }
            val first = navigator.currentFeatureId
            val other = navigator.features.last { it.id != first && it.isShown(services.settings.current) }.id
            services.launchLinks.dispatchArgs(listOf("--url", "allavel://open/$other"), services.deepLinks)
            assertEquals(other, navigator.currentFeatureId)
            // An unknown section leaves the navigation where it is.
            services.deepLinks.dispatch("allavel://open/nowhere")
            assertEquals(other, navigator.currentFeatureId)
            navigator.selectSection(first)
            assertEquals(first, navigator.currentFeatureId)
            assertFalse(navigator.canGoBack)
        } finally {
            services.close()
        }
    }
}
