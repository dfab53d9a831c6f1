package com.allavel.launcher

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.features.library.LaunchArgs
import java.net.URI
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

/** P1-04: links given to the launcher reach the handler of their host, through the services main builds. */
class DeepLinkTest {
    @TempDir
    lateinit var root: Path

    @Test
    fun `a link forwarded before its handler registers is replayed to it, and others are dropped`() {
        val services = AppServices(LauncherPaths(root).ensureCreated())
        try {
            // What LaunchLinks.dispatchArgs does with the arguments a second start forwards.
            val forward = { args: List<String> -> LaunchArgs.route(args).links.forEach(services.deepLinks::dispatch) }
            forward(listOf("--url", "allavel://open/settings"))
            forward(listOf("--url", "https://example.invalid/open"))
            assertEquals(LaunchArgs.Request.Launch("a_1"), LaunchArgs.route(listOf("--launch-instance", "a_1")).launch)
            services.deepLinks.dispatch("allavel://")
            val opened = mutableListOf<URI>()
            // As the shell registers it once its window is composed.
            services.deepLinks.register("open") { opened += it }
            services.deepLinks.dispatch("ALLAVEL://open/library")
            assertEquals(listOf("/settings", "/library"), opened.map { it.path })
        } finally {
            services.close()
        }
    }
}
