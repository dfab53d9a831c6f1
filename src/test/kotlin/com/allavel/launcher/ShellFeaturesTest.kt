/*
 * Drives keyboard shortcuts, settings storage and search, news with its offline cache, and the
 * launcher update check through a real AppServices built on a per-test data folder, with every
 * host the services call answered by the stub server. withServices starts the stubs, builds the
 * services, runs the test body as an extension on the server with a Site bound to it, then closes
 * the services before `use` closes the stubs. OpenMenus is a shared registry, so each test that
 * opens a menu or dialog leaves it empty again before it ends.
 */
package com.allavel.launcher

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.LocalAppServices
import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.core.platform.OsFamily
import com.allavel.launcher.core.settings.SettingsRepository
import com.allavel.launcher.core.settings.ThemeMode
import com.allavel.launcher.core.update.UpdateState
import com.allavel.launcher.features.home.mojangNews
import com.allavel.launcher.features.library.LibraryScreen
import com.allavel.launcher.features.news.allavelNews
import com.allavel.launcher.features.settings.SettingsSearch
import com.allavel.launcher.features.settings.SettingsSection
import com.allavel.launcher.features.shortcuts.KeyStroke
import com.allavel.launcher.features.shortcuts.ShortcutAction
import com.allavel.launcher.features.shortcuts.keyboardShortcuts
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.instances.NewInstance
import com.allavel.launcher.ui.components.OpenMenus
import com.allavel.launcher.ui.window.TitleBarMode
import com.allavel.stubs.MojangContent
import com.allavel.stubs.Site
import com.allavel.stubs.StubServer
import com.allavel.stubs.Stubs
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.io.TempDir

/** P1-08 shortcuts, P1-09 settings, P1-10 news, P1-11 launcher updates, through the services main builds. */
class ShellFeaturesTest {
    /**
     * JUnit fills this with a new temporary folder for each test, so settings, caches and read
     * state never carry over between tests.
     */
    @TempDir
    lateinit var root: Path

    /**
     * The body runs with the StubServer as receiver, which is how the news test can call
     * `MojangContent.of(this)`; ensureCreated prepares the folder layout before AppServices reads
     * from it.
     */
    private fun withServices(block: StubServer.(AppServices, Site) -> Unit) = Stubs.start().use { stubs ->
        val services = AppServices(LauncherPaths(root).ensureCreated())
        // The try sits inside `use`, so the services are closed while the stubs still answer, and
        // the stubs are shut down even when an assertion fails.
        try {
            stubs.block(services, Site.of(stubs))
        } finally {
            services.close()
        }
    }

    /**
     * The shortcut service turns a KeyStroke into a ShortcutAction on its `actions` flow, and
     * dispatch returns whether the key was taken.
     */
    @Test
    fun `shortcut keys become the actions the shell follows`() = withServices { services, _ ->
        val shortcuts = services.keyboardShortcuts
        runBlocking {
            // Starting the collector with async and then yielding lets it begin waiting on
            // `first()` before dispatch fires, so an emission the flow does not replay is not
            // missed.
            val next = async { shortcuts.actions.first() }
            yield()
            // Ctrl+3 taken in the preview pass becomes the third section; Esc below is taken in
            // the normal pass and becomes Back.
            assertTrue(shortcuts.dispatch(KeyStroke(Key.Three, ctrl = true), preview = true))
            assertEquals(ShortcutAction.Section(3), next.await())
            val back = async { shortcuts.actions.first() }
            yield()
            assertTrue(shortcuts.dispatch(KeyStroke(Key.Escape), preview = false))
            assertEquals(ShortcutAction.Back, back.await())
        }
        // A plain Q is bound to nothing, so dispatch returns false and nothing is emitted.
        assertFalse(shortcuts.dispatch(KeyStroke(Key.Q), preview = false))
        // An open dialog registers as the menus do: no shortcut acts behind it, Esc closes it.
        var open = true
        // register returns its own undo function; while any entry is registered, dispatch refuses
        // even a bound chord such as Ctrl+N.
        val unregister = OpenMenus.register { open = false }
        assertFalse(shortcuts.dispatch(KeyStroke(Key.N, ctrl = true), preview = true))
        // dismissTop runs the callback of the newest entry, which here sets `open` to false, and
        // reports that something was closed.
        assertTrue(OpenMenus.dismissTop())
        assertFalse(open)
        // OpenMenus outlives this test, so the registration is removed rather than left for later
        // tests.
        unregister()
    }

    /**
     * The card's overflow menu registers with OpenMenus the same way the dialog above does, so the
     * same rule is checked through the real screen.
     */
    @Test
    fun `a library card's menu holds the shortcuts back while open and Esc closes it`() = withServices { services, _ ->
        services.instances.create(NewInstance("Menu SMP", "1.20.1"))
        // LibraryScreen reads its services from LocalAppServices, so the provider must wrap it;
        // the instance created above gives the screen one card to click.
        onScene({ CompositionLocalProvider(LocalAppServices provides services) { LibraryScreen(shellContext(services)) } }) {
            // The card's menu button is found by its content description containing the English
            // "more" text, not by a test tag.
            click { CommonStrings.more.resolve(Language.EN) in it.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
            // With the menu open, Ctrl+3 is refused instead of switching section.
            assertFalse(services.keyboardShortcuts.dispatch(KeyStroke(Key.Three, ctrl = true), preview = true))
            assertTrue(OpenMenus.dismissTop())
            // render lets the scene recompose after the dismissal, so isAnyOpen sees the state the
            // UI ends in.
            render()
            assertFalse(OpenMenus.isAnyOpen())
        }
    }

    /**
     * A fresh SettingsRepository on the same file reads only what was written to disk, so it shows
     * the change was saved and not merely held in memory.
     */
    @Test
    fun `a changed setting is saved and read back, and search finds its section`() = withServices { services, _ ->
        services.settings.update { it.copy(themeMode = ThemeMode.DARK) }
        assertEquals(ThemeMode.DARK, SettingsRepository(services.paths.settingsFile).current.themeMode)
        // "theme" and "updates" are checked with `in` because they may match more than one
        // section; "contrast" and "title bar" must match Appearance alone.
        assertTrue(SettingsSection.APPEARANCE in SettingsSearch.sections("theme", Language.EN))
        assertEquals(listOf(SettingsSection.APPEARANCE), SettingsSearch.sections("contrast", Language.EN))
        assertEquals(listOf(SettingsSection.APPEARANCE), SettingsSearch.sections("title bar", Language.EN))
        assertTrue(SettingsSection.ABOUT in SettingsSearch.sections("updates", Language.EN))
        // P1-06: the title bar switch is saved and picks the system bar on the next start.
        services.settings.update { it.copy(useSystemTitleBar = true) }
        // useSystemTitleBar is read back from the file, as it would be on the next start.
        val reread = SettingsRepository(services.paths.settingsFile).current.useSystemTitleBar
        // On Linux with the saved switch on and no property override, select gives the system
        // title bar.
        assertEquals(TitleBarMode.SYSTEM, TitleBarMode.select(OsFamily.LINUX, reread))
        // A query that matches nothing gives an empty list rather than every section.
        assertEquals(emptyList(), SettingsSearch.sections("qqqzzz", Language.EN))
    }

    /** P1-10: Allavel news and the Minecraft patch notes, each from its host, and from the last copy offline. */
    @Test
    fun `news comes from the site, invalid posts are dropped, and the last copy serves when the site fails`() =
        withServices { services, site ->
            site.publish(buildJsonObject { put("id", "2026-12-01-winter"); put("lang", "en"); put("title", "Winter"); put("date", "2026-12-01") })
            // Its id does not have the form the first post's has, so posts() drops it and only
            // "Winter" is listed.
            site.publish(buildJsonObject { put("id", "not an id"); put("lang", "en"); put("title", "Bad"); put("date", "2026-12-02") })
            val news = services.allavelNews
            assertEquals(listOf("Winter"), runBlocking { news.posts() }.map { it.title })
            // Each release is published with its HTML body, reached through its contentPath.
            for ((version, date) in listOf("1.21.4" to "2024-12-03T10:00:00Z", "1.21.5" to "2025-03-25T10:00:00Z")) {
                MojangContent.of(this).publish(
                    buildJsonObject {
                        put("id", version); put("title", "Java $version"); put("version", version)
                        put("type", "release"); put("contentPath", "$version.json"); put("date", date)
                    },
                    "<p>$version</p>",
                )
            }
            val notes = runBlocking { services.mojangNews.patchNotes() }
            // The notes come newest first by date: 1.21.5 before 1.21.4, opposite to the order
            // they were published in.
            assertEquals(listOf("1.21.5", "1.21.4"), notes.map { it.version })
            // body fetches the HTML of the newest release through its contentPath.
            assertEquals("<p>1.21.5</p>", runBlocking { services.mojangNews.body(notes.first()) })
            // Unchanged: the host answers 304 and the cached index is read back.
            assertEquals(notes, runBlocking { services.mojangNews.patchNotes(forceRefresh = true) })
            // Both base URLs are pointed at a port on the loopback host for the second AppServices
            // built below; it shares services.paths, so with the hosts out of reach its results
            // can only come from the copies the first services cached there.
            System.setProperty("allavel.site.baseUrl", "http://127.0.0.1:9/none")
            System.setProperty("allavel.mojangContent.baseUrl", "http://127.0.0.1:9/none")
            val offline = AppServices(services.paths)
            try {
                assertEquals(listOf("Winter"), runBlocking { offline.allavelNews.posts() }.map { it.title })
                assertEquals(notes, runBlocking { offline.mojangNews.patchNotes() })
            } finally {
                offline.close()
                System.clearProperty("allavel.site.baseUrl")
                System.clearProperty("allavel.mojangContent.baseUrl")
            }
            // Read state is kept apart from the post list; marking the post shows up at once in
            // readState.
            news.markRead("2026-12-01-winter")
            assertTrue("2026-12-01-winter" in news.readState.value.read)
        }

    /**
     * A manifest with no `.sig` beside it fails the check, a `.sig` that is not a valid signature
     * fails it too, and the service's state flow holds the same Failed result.
     */
    @Test
    fun `an update manifest without the launcher's signature is refused`() = withServices { services, site ->
        val manifest = """{"version":"99.0.0","files":[]}""".toByteArray()
        site.upload("latest.json", manifest)
        assertIs<UpdateState.Failed>(runBlocking { services.updates.check(manual = true) })
        site.upload("latest.json.sig", "not a signature".toByteArray())
        assertIs<UpdateState.Failed>(runBlocking { services.updates.check(manual = true) })
        assertIs<UpdateState.Failed>(services.updates.state.value)
    }
}
