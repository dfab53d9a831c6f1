package com.allavel.launcher

import com.allavel.launcher.features.cloud.CloudBillingStrings
import com.allavel.launcher.features.cloud.api.PowerSignal
import com.allavel.launcher.features.cloud.billing.OrderItem
import com.allavel.launcher.features.cloud.billing.OrderViewModel
import com.allavel.launcher.features.cloud.billing.StripeHandoff
import com.allavel.launcher.features.cloud.ui.ActionResult
import com.allavel.launcher.features.hosting.cloud.FreeServerLimitException
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.stubs.Stubs
import com.allavel.stubs.cloudPayCheckout
import com.allavel.stubs.cloudState
import com.allavel.stubs.panelState
import java.nio.file.Path
import java.util.Collections
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

/** Allavel Cloud (P9): signed in to Allavel through the account's own flow against the stand-ins. */
class CloudTest {

    /** P9-01, P9-02, P9-06 (power): the free server the wizard makes is listed and powered on and off. */
    @Test
    fun `a free server is made once, listed and powered on and off`(@TempDir dir: Path) = runBlocking {
        Stubs.start().use { stubs ->
            SocialLauncher(dir, stubs, "cloud-free@example.com").use { launcher ->
                val cloud = launcher.services.hosting.cloud
                assertTrue(cloud.servers().isEmpty())
                // The wizard offers only the Minecraft eggs.
                val eggs = cloud.minecraftEggs()
                assertEquals(listOf("Paper", "Fabric"), eggs.map { it.name })

                cloud.createFreeServer("  My free world ", eggs.first().id, "eu")
                val listed = cloud.servers().single()
                assertEquals("My free world", listed.name)
                assertFalse(listed.paid)
                assertEquals("offline", listed.state)

                assertEquals("Signal start sent to My free world", cloud.power(listed, "start"))
                assertEquals("running", cloud.servers().single().state)
                cloud.power(listed, "stop")
                assertEquals("offline", cloud.servers().single().state)

                // A second free server is refused as the free limit, and nothing is added.
                assertFailsWith<FreeServerLimitException> { cloud.createFreeServer("Second", eggs.first().id, null) }
                assertEquals(1, cloud.servers().size)
            }
        }
    }

    /** P9-03, P9-04: with balance 0 a credit purchase is refused before it is sent; a card checkout stays pending. */
    @Test
    fun `an order is refused without balance and a checkout waits until it is paid`(@TempDir dir: Path) = runBlocking {
        Stubs.start().use { stubs ->
            SocialLauncher(dir, stubs, "cloud-order@example.com").use { launcher ->
                val manage = launcher.services.hosting.manage
                val opened = Collections.synchronizedList(ArrayList<String>())
                val stripe = StripeHandoff(launcher.services.scope, openBrowser = { opened += it }, intervalMs = 50)
                val order = OrderViewModel(manage.billing, manage.startup, launcher.services.scope, stripe)
                assertEquals(0L, manage.billing.account().balanceCents)
                val plan = manage.billing.plans().first { it.slug == "stone" }

                val refused = order.buy(OrderItem.CatalogPlan(plan), withBalance = true, code = null)
                val error = assertIs<ActionResult.Error>(refused).error
                assertIs<UserFacingException>(error)
                assertEquals(UiText.of(CloudBillingStrings.notEnoughBalance).resolve(Language.EN), error.message)
                assertTrue(stubs.cloudState.received.none { "buy-plan" in it })

                val checkout = order.buy(OrderItem.CatalogPlan(plan), withBalance = false, code = null)
                assertIs<ActionResult.Done>(checkout)
                val url = opened.single()
                assertTrue(url.startsWith("https://checkout.stripe.com/"))
                delay(300)
                assertEquals(StripeHandoff.State.WAITING, stripe.state.value)
                assertTrue(manage.billing.ownedPlans().isEmpty())

                stubs.cloudPayCheckout(url.substringAfterLast('/'))
                withTimeout(5_000) { while (stripe.state.value != StripeHandoff.State.RECEIVED) delay(20) }
                assertEquals(listOf("stone"), manage.billing.ownedPlans().map { it.slug })
            }
        }
    }

    /** P9-06 through the panel: after sign-in the panel key is exchanged; power and the files tab go through it. */
    @Test
    fun `a panel-managed server is powered and its files edited through the panel`(@TempDir dir: Path) = runBlocking {
        Stubs.start().use { stubs ->
            SocialLauncher(dir, stubs, "cloud-panel@example.com").use { launcher ->
                val hosting = launcher.services.hosting
                val egg = hosting.cloud.minecraftEggs().first()
                hosting.cloud.createFreeServer("Panel world", egg.id, null)
                val panel = assertNotNull(hosting.panel)
                val listed = panel.servers().single()
                assertEquals("Panel world", listed.name)

                val backends = hosting.manage.backendsFor(panelOnly = true)
                backends.control.power(listed.identifier, PowerSignal.START)
                assertEquals("running", panel.state(listed.identifier))
                assertEquals("running", hosting.cloud.servers().single().state)

                val files = assertNotNull(backends.files)
                files.writeText(listed.identifier, "server.properties", "motd=Hello\n")
                files.writeText(listed.identifier, "plugins/Foo.yml", "a: 1\n")
                assertEquals(listOf("plugins" to true, "server.properties" to false),
                    files.list(listed.identifier, "").map { it.name to it.isDirectory })
                assertEquals("motd=Hello\n", files.readText(listed.identifier, "server.properties", 4096))

                // After sign-out the panel key is gone and the panel refuses the launcher.
                launcher.services.allavel.signOut()
                assertTrue(stubs.panelState.keys.isEmpty())
            }
        }
    }
}
