/*
 * Runs the launcher's cloud hosting features end to end. Each test starts the HTTP stubs, opens a
 * signed-in SocialLauncher on a temporary directory, and acts through the launcher's services or a
 * view model. It then checks both the results and the stubs' recorded state, such as cloudState,
 * serverFiles, serverConsole and panelState. The nested use blocks close the launcher before the
 * stubs it talks to, and every test starts with fresh stubs. A card payment completes only when a
 * test calls cloudPayCheckout with the last path segment of the opened checkout URL and then polls
 * the handoff's state.
 */
package com.allavel.launcher

import com.allavel.launcher.features.cloud.CloudBillingStrings
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.cloud.CloudSupportStrings
import com.allavel.launcher.features.cloud.account.AccountViewModel
import com.allavel.launcher.features.cloud.api.AccountSettings
import com.allavel.launcher.features.cloud.console.ConsoleStatus
import com.allavel.launcher.features.cloud.panel.PanelStrings
import com.allavel.launcher.features.cloud.server.ServerTabModels
import com.allavel.launcher.features.cloud.support.EnzicaChatViewModel
import com.allavel.launcher.features.cloud.support.TicketsViewModel
import com.allavel.launcher.features.hosting.cloud.CloudServer
import com.allavel.launcher.features.hosting.plugins.CloudPluginTarget
import com.allavel.launcher.features.hosting.plugins.PluginPlatform
import com.allavel.launcher.features.hosting.plugins.ServerPlugins
import com.allavel.launcher.features.hosting.plugins.detectCloudFolder
import com.allavel.launcher.features.hosting.worldserver.worldServers
import com.allavel.launcher.instances.NewInstance
import com.allavel.stubs.cloudSupport
import com.allavel.stubs.serverConsole
import com.allavel.stubs.serverFiles
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.assertContentEquals
import kotlin.test.assertNull
import kotlinx.coroutines.flow.first
import com.allavel.launcher.features.cloud.api.PowerSignal
import com.allavel.launcher.features.cloud.api.AutoTopup
import com.allavel.launcher.features.cloud.api.CloudApiException
import com.allavel.launcher.features.cloud.api.Purchase
import com.allavel.launcher.features.cloud.billing.BillingViewModel
import com.allavel.launcher.features.cloud.server.ServerViewModel
import com.allavel.launcher.features.cloud.billing.OrderItem
import com.allavel.launcher.features.cloud.billing.OrderViewModel
import com.allavel.launcher.features.cloud.billing.StripeHandoff
import com.allavel.launcher.features.cloud.ui.ActionResult
import com.allavel.launcher.features.hosting.cloud.FreeServerLimitException
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.stubs.ModrinthApi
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
        // Each test builds its own stubs, so this new account has no servers, which the first
        // assertion relies on.
        Stubs.start().use { stubs ->
            SocialLauncher(dir, stubs, "cloud-free@example.com").use { launcher ->
                val cloud = launcher.services.hosting.cloud
                assertTrue(cloud.servers().isEmpty())
                // The wizard offers only the Minecraft eggs.
                val eggs = cloud.minecraftEggs()
                // The egg list holds exactly these two names in this order. Its first entry is the
                // egg passed to createFreeServer in every test of this class.
                assertEquals(listOf("Paper", "Fabric"), eggs.map { it.name })

                // The padded name checks trimming: the listing shows it without the surrounding
                // spaces. A new free server starts unpaid and offline.
                cloud.createFreeServer("  My free world ", eggs.first().id, "eu")
                val listed = cloud.servers().single()
                assertEquals("My free world", listed.name)
                assertFalse(listed.paid)
                assertEquals("offline", listed.state)

                // power returns a message built from the signal and the server's name. The state
                // is read by listing again, so the check covers what the Cloud side reports rather
                // than the object already held.
                assertEquals("Signal start sent to My free world", cloud.power(listed, "start"))
                assertEquals("running", cloud.servers().single().state)
                cloud.power(listed, "stop")
                assertEquals("offline", cloud.servers().single().state)

                // A second free server is refused as the free limit, and nothing is added.
                assertFailsWith<FreeServerLimitException> { cloud.createFreeServer("Second", eggs.first().id, null) }
                // The count is read after the refused call, so FreeServerLimitException is shown
                // to come before any server is added.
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
                // The list is synchronized because openBrowser may be called from the launcher's
                // scope while the test reads the list.
                val opened = Collections.synchronizedList(ArrayList<String>())
                // With intervalMs = 50 the handoff polls for the payment every 50 ms. The 300 ms
                // wait below therefore spans several polls, and the 5 s timeout leaves ample room.
                val stripe = StripeHandoff(launcher.services.scope, openBrowser = { opened += it }, intervalMs = 50)
                val order = OrderViewModel(manage.billing, manage.startup, launcher.services.scope, stripe)
                // A new account starts at 0 cents, which is why the purchase from balance must
                // fail.
                assertEquals(0L, manage.billing.account().balanceCents)
                val plan = manage.billing.plans().first { it.slug == "stone" }

                // withBalance = true asks to pay from credit. With 0 cents the view model returns
                // ActionResult.Error wrapping a UserFacingException whose English message is the
                // notEnoughBalance text.
                val refused = order.buy(OrderItem.CatalogPlan(plan), withBalance = true, code = null)
                val error = assertIs<ActionResult.Error>(refused).error
                assertIs<UserFacingException>(error)
                assertEquals(UiText.of(CloudBillingStrings.notEnoughBalance).resolve(Language.EN), error.message)
                // The stub records each request it receives. The absence of any buy-plan entry
                // shows the refusal happened in the launcher, before a purchase call.
                assertTrue(stubs.cloudState.received.none { "buy-plan" in it })

                // Without balance the order becomes a card checkout. Done comes back once the URL
                // has been handed to openBrowser, not when the checkout is paid.
                val checkout = order.buy(OrderItem.CatalogPlan(plan), withBalance = false, code = null)
                assertIs<ActionResult.Done>(checkout)
                val url = opened.single()
                assertTrue(url.startsWith("https://checkout.stripe.com/"))
                // After 300 ms with nothing paid, the handoff is still WAITING and no plan is
                // owned, so Done above did not mean the plan was bought.
                delay(300)
                assertEquals(StripeHandoff.State.WAITING, stripe.state.value)
                assertTrue(manage.billing.ownedPlans().isEmpty())

                // Paying this checkout id in the stub lets a later poll see the payment. The loop
                // checks every 20 ms until RECEIVED, up to 5 s, before the owned plans are read.
                stubs.cloudPayCheckout(url.substringAfterLast('/'))
                withTimeout(5_000) { while (stripe.state.value != StripeHandoff.State.RECEIVED) delay(20) }
                assertEquals(listOf("stone"), manage.billing.ownedPlans().map { it.slug })
            }
        }
    }

    /** P9-03: the AI quote sizes a server from what is sent; a discount code previews its share off the plan's price. */
    @Test
    fun `the AI quote grows with the players and a discount code takes its share off the price`(@TempDir dir: Path) = runBlocking {
        Stubs.start().use { stubs ->
            SocialLauncher(dir, stubs, "cloud-quote@example.com").use { launcher ->
                val manage = launcher.services.hosting.manage
                // openBrowser does nothing here because this test opens no checkout.
                val order = OrderViewModel(manage.billing, manage.startup, launcher.services.scope, StripeHandoff(launcher.services.scope, openBrowser = {}))
                val small = order.aiQuote(players = 4, modded = false, notes = "")
                val big = order.aiQuote(players = 20, modded = true, notes = "create mod")
                // The larger load, 20 players with a mod note, must get both more RAM and a higher
                // suggested price. On failure the message prints both quotes.
                assertTrue(big.ramMb > small.ramMb && big.suggestedCents!! > small.suggestedCents!!, "$small $big")
                // The suggestion names are compared as a pair: the 4-player quote offers Stone and
                // Iron, the 20-player one only Iron.
                assertEquals(listOf("Stone", "Iron") to listOf("Iron"), small.suggestions.map { it.first } to big.suggestions.map { it.first })

                val iron = OrderItem.CatalogPlan(manage.billing.plans().first { it.slug == "iron" })
                // Before the stub knows SAVE10, the preview completes with ok false instead of
                // throwing.
                order.previewDiscount("SAVE10", iron)
                assertFalse(order.discount.value!!.ok)
                stubs.cloudState.discounts["SAVE10"] = 10
                // After the stub registers SAVE10 at 10, the lowercase padded form is accepted, so
                // the code is trimmed and matched without regard to case. Iron costs 999 cents; 10
                // percent is 99.9, reported as 99 cents off, which leaves 900.
                order.previewDiscount(" save10 ", iron)
                assertEquals(Triple(true, 99L, 900L), order.discount.value!!.let { Triple(it.ok, it.discountCents, it.netCents) })
            }
        }
    }

    /** P9-04: the billing page's top-up, ledger, invoices, cards, auto top-up, subscriptions and portal; nothing is paid until the test pays. */
    @Test
    fun `a paid top-up shows in the balance, ledger, invoices and cards, and a plan subscription is cancelled`(@TempDir dir: Path) = runBlocking {
        Stubs.start().use { stubs ->
            SocialLauncher(dir, stubs, "cloud-billing@example.com").use { launcher ->
                val manage = launcher.services.hosting.manage
                val opened = Collections.synchronizedList(ArrayList<String>())
                val stripe = StripeHandoff(launcher.services.scope, openBrowser = { opened += it }, intervalMs = 50)
                val billing = BillingViewModel(manage.billing, launcher.services.scope, stripe)
                // A 2,500-cent top-up returns Done once the checkout page is opened. Nothing is
                // credited yet.
                assertIs<ActionResult.Done>(billing.topUp(2_500))
                assertTrue(opened.single().startsWith("https://checkout.stripe.com/"))
                // loadAll refreshes every billing section. Before payment the balance is 0, and
                // the ledger and saved cards are empty.
                billing.loadAll()
                assertEquals(0L, billing.account.state.value.valueOrNull!!.balanceCents)
                assertTrue(billing.transactions.state.value.valueOrNull!!.isEmpty() && billing.cards.state.value.valueOrNull!!.cards.isEmpty())

                // Paying the checkout in the stub credits the account and saves the card. The
                // handoff must reach RECEIVED before the reload, so the reads below see the paid
                // state.
                stubs.cloudPayCheckout(opened.single().substringAfterLast('/'))
                withTimeout(5_000) { while (stripe.state.value != StripeHandoff.State.RECEIVED) delay(20) }
                billing.loadAll()
                assertEquals(2_500L, billing.account.state.value.valueOrNull!!.balanceCents)
                // One payment gives exactly one ledger entry of kind topup, one invoice of the
                // same 2,500 cents, and one default card ending 4242.
                assertEquals(listOf(2_500L to "topup"), billing.transactions.state.value.valueOrNull!!.map { it.amountCents to it.kind })
                assertEquals(listOf(2_500L), billing.invoices.state.value.valueOrNull!!.map { it.amountCents })
                assertEquals(listOf("4242" to true), billing.cards.state.value.valueOrNull!!.cards.map { it.last4 to it.isDefault })
                // Auto top-up with 500 and 1,000 cents is accepted, and the account echoes the
                // saved card in hasCard and last4.
                assertIs<ActionResult.Done>(billing.setAutoTopup(true, 500, 1_000))
                assertEquals(AutoTopup(true, 500, 1_000, hasCard = true, last4 = "4242"), billing.account.state.value.valueOrNull!!.autoTopup)

                // Called on the billing API directly, the plan purchase returns a Purchase.Stripe
                // carrying its checkout URL. The test pays it in the stub at once, without a
                // browser or the handoff.
                val plan = assertIs<Purchase.Stripe>(manage.billing.buyPlan(manage.billing.plans().first { it.slug == "stone" }, false, null, "paper", null))
                stubs.cloudPayCheckout(plan.url.substringAfterLast('/'))
                // Subscriptions load on their own. The new Stone subscription is not set to end at
                // the period's close.
                billing.subscriptions.load()
                val sub = billing.subscriptions.state.value.valueOrNull!!.single()
                assertEquals("Stone" to false, sub.name to sub.cancelAtPeriodEnd)
                // The subscriptions state shows the cancellation without another load, so
                // setSubscription refreshes that section itself.
                billing.setSubscription(sub, cancel = true)
                assertTrue(billing.subscriptions.state.value.valueOrNull!!.single().cancelAtPeriodEnd)
                // Managing cards opens the billing portal, a different host from checkout, so the
                // last opened URL is checked rather than a single one.
                assertIs<ActionResult.Done>(billing.manageCards())
                assertTrue(opened.last().startsWith("https://billing.stripe.com/"), opened.last())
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
                // The server is created through the Cloud API, yet the panel client lists it under
                // the same name.
                hosting.cloud.createFreeServer("Panel world", egg.id, null)
                // hosting.panel is nullable; after sign-in it is present, and this test goes
                // through it.
                val panel = assertNotNull(hosting.panel)
                val listed = panel.servers().single()
                assertEquals("Panel world", listed.name)

                // panelOnly = true picks the backends that talk to the panel. Power is sent by the
                // panel identifier, and afterwards both the panel and the Cloud listing report
                // running.
                val backends = hosting.manage.backendsFor(panelOnly = true)
                backends.control.power(listed.identifier, PowerSignal.START)
                assertEquals("running", panel.state(listed.identifier))
                assertEquals("running", hosting.cloud.servers().single().state)

                val files = assertNotNull(backends.files)
                // Writing plugins/Foo.yml creates the plugins folder, so the root listing holds
                // one directory and one file, compared in this order.
                files.writeText(listed.identifier, "server.properties", "motd=Hello\n")
                files.writeText(listed.identifier, "plugins/Foo.yml", "a: 1\n")
                assertEquals(listOf("plugins" to true, "server.properties" to false),
                    files.list(listed.identifier, "").map { it.name to it.isDirectory })
                // readText takes a byte limit. 4096 is far above the 11 bytes written, so the
                // whole text comes back.
                assertEquals("motd=Hello\n", files.readText(listed.identifier, "server.properties", 4096))

                // After sign-out the panel key is gone and the panel refuses the launcher.
                launcher.services.allavel.signOut()
                // Signing out removes the exchanged key on the panel side: the stub's key store is
                // empty right after.
                assertTrue(stubs.panelState.keys.isEmpty())
            }
        }
    }

    /** P9-05: notifications, a referral claim, the AI/marketing settings and API keys, saved and read back. */
    @Test
    fun `the cloud account keeps its settings, keys, referrals and notifications`(@TempDir dir: Path): Unit = runBlocking {
        Stubs.start().use { stubs ->
            SocialLauncher(dir.resolve("a"), stubs, "cloud-account@example.com").use { launcher ->
                SocialLauncher(dir.resolve("b"), stubs, "cloud-friend@example.com").use { friend ->
                    val vm = AccountViewModel(launcher.services.hosting.manage.account, launcher.services.scope)
                    // loadAll fills every section. A new account has AI on and marketing off.
                    vm.loadAll()
                    assertEquals(AccountSettings(aiEnabled = true, marketingOptIn = false), vm.settings.state.value.valueOrNull)
                    // Each setter returns Done and updates the settings state in place, so no
                    // reload comes before the check.
                    assertIs<ActionResult.Done>(vm.setAi(false))
                    assertIs<ActionResult.Done>(vm.setMarketing(true))
                    assertEquals(AccountSettings(aiEnabled = false, marketingOptIn = true), vm.settings.state.value.valueOrNull)

                    // A key is made with its secret shown once, listed by prefix, and revoked; a blank name is not sent.
                    assertIs<ActionResult.Error>(vm.createKey(" ", listOf("servers:read"), 30))
                    assertIs<ActionResult.Done>(vm.createKey("CI deploy", listOf("servers:read", "power:control"), 30))
                    // newKey holds the full token after creation. The listed key carries only a
                    // prefix equal to the token's first 12 characters.
                    val secret = assertNotNull(vm.newKey.value).token
                    val key = vm.keys.state.value.valueOrNull!!.single()
                    assertEquals(listOf("CI deploy", secret.take(12), "active"), listOf(key.name, key.prefix, key.status))
                    // Revoking keeps the key in the list with status revoked rather than removing
                    // it.
                    assertIs<ActionResult.Done>(vm.revoke(key))
                    assertEquals("revoked", vm.keys.state.value.valueOrNull!!.single().status)

                    // The friend claims this account's code once; its own code and a second claim are refused.
                    val code = vm.referral.state.value.valueOrNull!!.code
                    val friendVm = AccountViewModel(friend.services.hosting.manage.account, friend.services.scope)
                    // The padded code is accepted, so the claim is trimmed. The friend's repeat
                    // claim, the owner claiming its own code, and a code with inner spaces are
                    // each refused.
                    assertIs<ActionResult.Done>(friendVm.claim(" $code "))
                    assertIs<ActionResult.Error>(friendVm.claim(code))
                    assertIs<ActionResult.Error>(vm.claim(code))
                    assertIs<ActionResult.Error>(vm.claim("no spaces allowed"))
                    // load() returns the fresh result as well as storing it. One successful claim
                    // counts as one signup.
                    assertEquals(1, vm.referral.load().valueOrNull!!.signups)

                    val notes = vm.notifications.load().valueOrNull!!
                    // Notifications come newest first: the referral, then the revoke, then the key
                    // creation, all three unread.
                    assertEquals(listOf("New referral", "API key revoked", "API key created"), notes.items.map { it.title })
                    assertEquals(3, notes.unread)
                    // Marking the first one read drops unread from 3 to 2, and markAllRead brings
                    // it to 0. Both update the notifications state in place.
                    assertIs<ActionResult.Done>(vm.markRead(notes.items.first()))
                    assertEquals(2, vm.notifications.state.value.valueOrNull!!.unread)
                    vm.markAllRead()
                    assertEquals(0, vm.notifications.state.value.valueOrNull!!.unread)
                }
            }
        }
    }

    /** P9-08: support tickets are opened, listed newest first and replied to; the desk's internal notes stay hidden. */
    @Test
    fun `a support ticket is opened, listed and replied to`(@TempDir dir: Path): Unit = runBlocking {
        Stubs.start().use { stubs ->
            SocialLauncher(dir, stubs, "cloud-support@example.com").use { launcher ->
                val vm = TicketsViewModel(launcher.services.hosting.manage.support, launcher.services.scope)
                // A blank subject is refused in the view model. The stub's ticket store is still
                // empty afterwards, so nothing was sent.
                assertIs<ActionResult.Error>(vm.create(" ", "Body", "server", null, "normal"))
                assertTrue(stubs.cloudSupport.tickets.isEmpty())
                assertIs<ActionResult.Done>(vm.create("Lag spikes", "My server lags at night", "server", null, "high"))
                assertIs<ActionResult.Done>(vm.create("Invoice", "Wrong VAT", "billing", null, "low"))
                // The list is newest first after the two creations, and each new ticket already
                // ends with a staff message.
                val listed = vm.tickets.state.value.valueOrNull!!
                assertEquals(listOf("Invoice", "Lag spikes"), listed.map { it.subject })
                assertTrue(listed.all { it.lastFromStaff })

                // listed.last() is the older ticket, Lag spikes. Selecting it points thread at
                // that ticket before the load.
                vm.select(listed.last().id)
                val thread = vm.thread.load().valueOrNull!!
                // The thread holds the user's opening message and then one staff message.
                assertEquals(listOf(false, true), thread.messages.map { it.fromStaff })
                assertEquals("My server lags at night", thread.messages.first().body)
                // Replying appends to the thread state and reorders the tickets by latest
                // activity: Lag spikes moves to the top, and its last message is no longer from
                // staff.
                assertIs<ActionResult.Done>(vm.reply("It happens after 8 pm"))
                assertEquals("It happens after 8 pm", vm.thread.state.value.valueOrNull!!.messages.last().body)
                val after = vm.tickets.state.value.valueOrNull!!
                assertEquals(listOf("Lag spikes", "Invoice"), after.map { it.subject })
                assertFalse(after.first().lastFromStaff)
            }
        }
    }

    /** P9-08: Enzica's chat and plan assistant, and on a server diagnose and auto-fix (only with a paid plan). */
    @Test
    fun `enzica answers, picks a plan, and fixes a diagnosed crash only with a paid plan`(@TempDir dir: Path): Unit = runBlocking {
        Stubs.start().use { stubs ->
            SocialLauncher(dir, stubs, "cloud-enzica@example.com").use { launcher ->
                val hosting = launcher.services.hosting
                val manage = hosting.manage
                hosting.cloud.createFreeServer("Enzica world", hosting.cloud.minecraftEggs().first().id, null)
                val server = manage.servers.list().single()
                // The server is started so the chat answer reports it as running. CloudServer.of
                // adapts the listed summary to the type power takes.
                hosting.cloud.power(CloudServer.of(server), "start")

                // serverUuid ties the chat to this server, so the answer names the server and its
                // RAM.
                val chat = EnzicaChatViewModel(manage.enzica).apply { serverUuid = server.uuid }
                assertIs<ActionResult.Done>(chat.send("Why is it so slow?"))
                assertEquals(
                    "Enzica world is running with 3584 MB of RAM. Lower the view distance in server.properties or add RAM.",
                    chat.turns.value.last().text,
                )
                // planMode makes the same chat model pick a plan from the player count it is told.
                // For 10 players it picks Iron at 8192 MB and 999 cents a month.
                val planner = EnzicaChatViewModel(manage.enzica, planMode = true)
                planner.send("We are 10 players")
                assertEquals("For 10 players take Iron: 8192 MB of RAM for $9.99 a month.", planner.turns.value.last().text)
                // With AI switched off on the account, a send sets notice to the disabledAi text.
                // Both sides are resolved to English for the comparison.
                manage.account.setAiEnabled(false)
                chat.send("Hello?")
                assertEquals(UiText.of(CloudSupportStrings.disabledAi).resolve(Language.EN), chat.notice.value?.resolve(Language.EN))

                // The server tab diagnoses the log read over HTTPS; the fix is refused until the account pays.
                val enzica = ServerTabModels(manage, server.ref, launcher.services.scope).enzica
                assertIs<ActionResult.Done>(enzica.diagnose())
                val fix = assertNotNull(enzica.diagnosis.value?.fix)
                assertEquals("fix_eula", fix.actionType)
                // Without a paid plan, autoFix is refused with the needsPro text, and eula.txt is
                // not written.
                val refused = assertIs<ActionResult.Error>(enzica.autoFix(fix))
                assertEquals(UiText.of(CloudSupportStrings.needsPro).resolve(Language.EN), refused.error.message)
                val files = stubs.serverFiles(stubs.cloudState.servers.single())
                assertNull(files.text("eula.txt"))
                // Adding stone to the stub's owned plans under this launcher's id makes the
                // account count as paying without a checkout. The same fix is then applied and
                // writes eula=true.
                stubs.cloudState.owned.getOrPut(launcher.id) { CopyOnWriteArrayList() } += "stone"
                assertIs<ActionResult.Done>(enzica.autoFix(fix))
                assertEquals("eula=true\n", files.text("eula.txt"))
            }
        }
    }

    /** P9-07: a plugin installed on a cloud server is listed, switched off and removed through the Cloud files API. */
    @Test
    fun `a cloud server's plugin is listed, switched off and removed`(@TempDir dir: Path): Unit = runBlocking {
        Stubs.start().use { stubs ->
            SocialLauncher(dir, stubs, "cloud-plugins@example.com").use { launcher ->
                val services = launcher.services
                val hosting = services.hosting
                hosting.cloud.createFreeServer("Plugin world", hosting.cloud.minecraftEggs().first().id, null)
                val summary = hosting.manage.servers.list().single()
                // The plugin is installed through the server tab's installPlugin. ServerPlugins is
                // then used only to read and change it.
                assertIs<ActionResult.Done>(ServerTabModels(hosting.manage, summary.ref, services.scope).enzica.installPlugin("Essentials X"))

                val plugins = ServerPlugins.of(services)
                val folder = plugins.cloud(hosting.cloud.servers().single())
                // detectCloudFolder reads the server's folder and finds a PAPER target on 1.20.4.
                assertEquals(CloudPluginTarget(PluginPlatform.PAPER, "1.20.4"), detectCloudFolder(folder).target)
                val installed = plugins.installed(folder).single()
                // The installed entry reports the jar's file name and the plugin's own name and
                // version.
                assertEquals(listOf("EssentialsX.jar", "EssentialsX", "1.0.0"), listOf(installed.fileName, installed.name, installed.version))

                // Changes wait for the beta switch.
                assertFailsWith<UserFacingException> { plugins.setEnabled(folder, installed.fileName, false) }
                services.settings.update { it.copy(betaFeatures = it.betaFeatures + BetaFeature.SERVER_PLUGINS.id) }
                // Disabling moves the jar into plugins/disabled, so that path becomes the server's
                // only file and the listing shows the plugin disabled. Removing it then leaves no
                // files.
                plugins.setEnabled(folder, installed.fileName, false)
                val files = stubs.serverFiles(stubs.cloudState.servers.single())
                assertEquals(setOf("/plugins/disabled/EssentialsX.jar"), files.files.keys)
                assertFalse(plugins.installed(folder).single().enabled)
                plugins.remove(folder, installed.fileName)
                assertTrue(files.files.isEmpty())
                assertTrue(plugins.installed(folder).isEmpty())
            }
        }
    }

    /** P9-06 Schedules: a console command schedule is added, listed, run on the running server and removed. */
    @Test
    fun `a schedule is added, run on the server and removed`(@TempDir dir: Path): Unit = runBlocking {
        Stubs.start().use { stubs ->
            SocialLauncher(dir, stubs, "cloud-schedules@example.com").use { launcher ->
                val hosting = launcher.services.hosting
                // createFreeServer returns the new server, which is passed straight to power. The
                // server runs, so a schedule's command can reach its console.
                hosting.cloud.power(hosting.cloud.createFreeServer("Timed world", hosting.cloud.minecraftEggs().first().id, null), "start")
                val schedules = ServerTabModels(hosting.manage, hosting.manage.servers.list().single().ref, launcher.services.scope).schedules
                // The stored command is trimmed and loses its leading slash, and the empty name is
                // filled from the command. The arguments 30 and 4 come back as minute and hour.
                assertIs<ActionResult.Done>(schedules.create("", " /say hello ", "daily", 30, 4, 0))
                val s = schedules.schedules.state.value.valueOrNull!!.single()
                assertEquals(listOf("say hello", "say hello", "daily", 30, 4), listOf(s.name, s.command, s.frequency, s.minute, s.hour))
                // Running the schedule now sends its command to the console, which shows a line
                // ending in [Server] hello, and sets lastRunAt on the schedule.
                assertIs<ActionResult.Done>(schedules.run(s))
                assertTrue(stubs.serverConsole(stubs.cloudState.servers.single()).lines.any { it.endsWith("[Server] hello") })
                assertNotNull(schedules.schedules.state.value.valueOrNull!!.single().lastRunAt)
                // Deleting the schedule empties the list state.
                assertIs<ActionResult.Done>(schedules.delete(s))
                assertTrue(schedules.schedules.state.value.valueOrNull!!.isEmpty())
            }
        }
    }

    /** P9-06 Addons: the Mods & plugins tab finds the plugins made for the server's version, installs one and switches it off. */
    @Test
    fun `an addon is found for the server's version, installed and switched off`(@TempDir dir: Path): Unit = runBlocking {
        Stubs.start().use { stubs ->
            val modrinth = ModrinthApi.of(stubs)
            // Two plugin projects go into the stub catalog: WorldEdit with a release for 1.20.4 on
            // paper, and Old Edit only for 1.8.9.
            modrinth.publish("worldedit", "WorldEdit", "plugin")
            modrinth.release("worldedit", "7.3.0", listOf("1.20.4"), listOf("paper"))
            modrinth.publish("oldedit", "Old Edit", "plugin")
            modrinth.release("oldedit", "1.0", listOf("1.8.9"), listOf("paper"))
            SocialLauncher(dir, stubs, "cloud-addons@example.com").use { launcher ->
                val hosting = launcher.services.hosting
                hosting.cloud.createFreeServer("Addon world", hosting.cloud.minecraftEggs().first().id, null)
                val addons = ServerTabModels(hosting.manage, hosting.manage.servers.list().single().ref, launcher.services.scope).addons
                // Both titles contain "edit", yet WorldEdit is the single hit, because only its
                // release matches the server's version.
                addons.search("edit")
                val hit = addons.results.load().valueOrNull!!.hits.single()
                assertEquals("WorldEdit", hit.title)
                assertIs<ActionResult.Done>(addons.install(hit))
                val installed = addons.installed.state.value.valueOrNull!!
                // toggle takes the addon together with the directory it was listed in.
                assertIs<ActionResult.Done>(addons.toggle(installed.addons.single(), installed.directory))
                assertFalse(addons.installed.state.value.valueOrNull!!.addons.single().enabled)
                // The addons tab disables a plugin by appending .disabled to its file name.
                // ServerPlugins, in the earlier test, moves the jar into plugins/disabled instead.
                assertEquals(setOf("/plugins/worldedit-7.3.0.jar.disabled"), stubs.serverFiles(stubs.cloudState.servers.single()).files.keys)
            }
        }
    }

    /** P9-09: an instance and its world go to a stopped cloud server; a panel backup comes back as a singleplayer world. */
    @Test
    fun `an instance and its world are pushed to the cloud and a backup comes back as a world`(@TempDir dir: Path): Unit = runBlocking {
        Stubs.start().use { stubs ->
            SocialLauncher(dir, stubs, "cloud-push@example.com").use { launcher ->
                val services = launcher.services
                val hosting = services.hosting
                hosting.cloud.createFreeServer("Push world", hosting.cloud.minecraftEggs().first().id, null)
                val target = hosting.cloud.servers().single()
                // The new instance gets a config file and a save named Alpha with level.dat, one
                // 4096-byte region file and session.lock. Each is checked after the push.
                val instance = services.instances.create(NewInstance("Pushed", "1.20.1"))
                val game = services.instances.gameDir(instance.id)
                // level is compared byte for byte, both on the server and in the world restored
                // from the panel backup.
                val level = byteArrayOf(31, -117, 8, 0, 1, 2, 3)
                Files.createDirectories(game.resolve("config"))
                Files.writeString(game.resolve("config/app.toml"), "x = 1\n")
                Files.createDirectories(game.resolve("saves/Alpha/region"))
                Files.write(game.resolve("saves/Alpha/level.dat"), level)
                Files.write(game.resolve("saves/Alpha/region/r.0.0.mca"), ByteArray(4096) { it.toByte() })
                Files.writeString(game.resolve("saves/Alpha/session.lock"), "lock")

                // Not while the server runs.
                hosting.cloud.power(target, "start")
                // A push while the server is running is refused with the serverRunning text. The
                // server is stopped before the real push.
                val running = assertFailsWith<UserFacingException> { services.worldServers.toCloud(instance, target.identifier, "Alpha") }
                assertEquals(UiText.of(PanelStrings.serverRunning).resolve(Language.EN), running.message)
                hosting.cloud.power(target, "stop")

                // The push copies the config to the same relative path and the save into /world,
                // and leaves session.lock out.
                services.worldServers.toCloud(instance, target.identifier, "Alpha")
                val files = stubs.serverFiles(stubs.cloudState.servers.single())
                assertEquals("x = 1\n", files.text("config/app.toml"))
                assertContentEquals(level, files.files["/world/level.dat"])
                assertEquals(4096, files.files["/world/region/r.0.0.mca"]?.size)
                assertNull(files.files["/world/session.lock"])
                // A second push keeps the replaced config aside and does not overwrite the world unasked.
                val exists = assertFailsWith<UserFacingException> { services.worldServers.toCloud(instance, target.identifier, "Alpha") }
                assertEquals(UiText.of(PanelStrings.worldExists, "world").resolve(Language.EN), exists.message)
                assertTrue(files.files.keys.any { it.startsWith("/.import-backup-") && it.endsWith("/config/app.toml") })

                // The Cloud API's backups: made, listed, restored over a changed file, downloaded and deleted.
                val ref = hosting.manage.servers.list().single().ref
                // backendsFor(ref) picks the Cloud API backends for this server, and idOf turns
                // the ref into the id those backends take.
                val id = hosting.manage.backendsFor(ref).idOf(ref)
                val backups = hosting.manage.backendsFor(ref).backups!!
                backups.create(id, "Before edit")
                val made = backups.list(id).backups.single()
                // The file is changed after the backup; restoring without wipe brings back x = 1.
                files.put("config/app.toml", "x = 2\n".toByteArray())
                backups.restore(id, made.id, wipe = false)
                assertEquals("x = 1\n", files.text("config/app.toml"))
                // The archive at the backend's download URL is streamed into memory and must be
                // exactly as long as the bytes the listing reported. The progress callback is
                // ignored.
                val archive = java.io.ByteArrayOutputStream().also { out -> backups.download(backups.downloadUrl(id, made.id)!!, out) { _, _ -> } }
                assertEquals(made.bytes, archive.size().toLong())
                backups.delete(id, made.id)
                assertTrue(backups.list(id).backups.isEmpty())
                // Automatic backups are for paid plans: a free server's schedule stays off.
                assertEquals(402, assertFailsWith<CloudApiException> { backups.setSchedule(ref.uuid, "daily") }.status)
                assertEquals("disabled", backups.schedule(ref.uuid).current)

                // A backup made on the panel is downloaded into the instance as a singleplayer world.
                hosting.manage.backendsFor(panelOnly = true).backups!!.create(target.identifier, "Nightly")
                val backup = hosting.panel!!.backups(target.identifier).single()
                // backupToWorld unpacks the backup into saves. Alpha already exists there, so the
                // new folder is named Alpha (2); its level.dat and region file match what was
                // pushed.
                val world = hosting.cloudTransfers.backupToWorld(target.identifier, backup, game.resolve("saves"), "Alpha")
                assertEquals("Alpha (2)", world.fileName.toString())
                assertContentEquals(level, Files.readAllBytes(world.resolve("level.dat")))
                assertEquals(4096L, Files.size(world.resolve("region/r.0.0.mca")))
            }
        }
    }

    /** P9-06 console: offline, the log comes over HTTPS; running, the panel's console socket goes live and runs commands. */
    @Test
    fun `the console shows the log offline and runs commands live over the panel socket`(@TempDir dir: Path): Unit = runBlocking {
        Stubs.start().use { stubs ->
            SocialLauncher(dir, stubs, "cloud-console@example.com").use { launcher ->
                val hosting = launcher.services.hosting
                val manage = hosting.manage
                hosting.cloud.createFreeServer("Console world", hosting.cloud.minecraftEggs().first().id, null)
                val summary = manage.servers.list().single()
                // Starting and then stopping leaves a stopped server whose log ends with the stop
                // message.
                hosting.cloud.power(CloudServer.of(summary), "start")
                hosting.cloud.power(CloudServer.of(summary), "stop")

                val cloudBackends = manage.backendsFor(summary.ref)
                // Through the Cloud backends on a stopped server, the console reports Offline and
                // fills its output from the log, including the Stopping server line.
                val offline = manage.acquireConsole(cloudBackends.idOf(summary.ref), cloudBackends)
                withTimeout(10_000) { offline.status.first { it == ConsoleStatus.Offline } }
                withTimeout(10_000) { offline.output.first { out -> out.any { it.endsWith("]: Stopping server") } } }
                // The consoles held by manage are closed before the server is started again and a
                // console is acquired through the panel.
                manage.closeConsoles()

                hosting.cloud.power(CloudServer.of(summary), "start")
                val panelBackends = manage.backendsFor(panelOnly = true)
                val live = manage.acquireConsole(panelBackends.idOf(summary.ref), panelBackends)
                // Through the panel backends on a running server, the console goes Live. A command
                // sent with a slash is echoed without it after "> ", followed by the server's
                // reply.
                withTimeout(10_000) { live.status.first { it == ConsoleStatus.Live } }
                live.send("/say Hello there")
                val lines = withTimeout(10_000) { live.output.first { out -> out.any { it.endsWith("]: [Server] Hello there") } } }
                assertEquals(listOf("> say Hello there", "[Server] Hello there"), lines.takeLast(2).map { it.substringAfter("]: ") })
                // The output also holds the start line, so the live console includes lines logged
                // before it connected.
                assertTrue(lines.any { it.endsWith("]: Starting minecraft server version 1.20.4") })
                // The socket keeps sending the server's stats while it runs: the command's bytes show up in a later one,
                // and the Resources card's sample is taken from them.
                withTimeout(10_000) { live.stats.first { it?.rxBytes == "say Hello there".length + 1L } }
                val id = cloudBackends.idOf(summary.ref)
                // A second acquire through the Cloud backends waits for its first non-null stats.
                // That sample is the value the view model's sample is checked against.
                val stats = withTimeout(10_000) { manage.acquireConsole(id, cloudBackends).stats.first { it != null } }!!
                // liveStats hands the view model the stats that manage holds for this id. One
                // sampleStats call adds one history entry, converting bytes to MB by dividing by
                // 1,048,576; for example, 536,870,912 bytes become 512.0.
                val vm = ServerViewModel(cloudBackends.control, id, launcher.services.scope, liveStats = { manage.liveStats(id) })
                vm.server.load()
                vm.sampleStats()
                assertEquals(stats.memoryBytes!! / (1024.0 * 1024.0), vm.history.value.single().memoryUsedMb)
                // Closes the consoles acquired in this test before the launcher itself is closed.
                manage.closeConsoles()
            }
        }
    }
}
