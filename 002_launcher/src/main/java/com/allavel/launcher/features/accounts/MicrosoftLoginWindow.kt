package com.allavel.launcher.features.accounts

import com.allavel.launcher.auth.microsoft.LoginNavigation
import com.allavel.launcher.auth.microsoft.MsaLoginNavigationPolicy
import com.allavel.launcher.auth.microsoft.MsaRedirect
import com.allavel.launcher.core.platform.DesktopIntegration
import java.awt.BorderLayout
import java.awt.Dialog
import java.awt.Dimension
import java.awt.EventQueue
import java.awt.Rectangle
import java.awt.Window
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.net.URI
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.JDialog
import javax.swing.WindowConstants
import kotlin.concurrent.thread
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.cef.CefClient
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.browser.CefRendering
import org.cef.browser.CefRequestContext
import org.cef.callback.CefContextMenuParams
import org.cef.callback.CefMenuModel
import org.cef.handler.CefContextMenuHandlerAdapter
import org.cef.handler.CefDisplayHandlerAdapter
import org.cef.handler.CefDownloadHandlerAdapter
import org.cef.handler.CefLifeSpanHandlerAdapter
import org.cef.handler.CefLoadHandlerAdapter
import org.cef.handler.CefRequestHandlerAdapter
import org.cef.network.CefRequest
import org.slf4j.LoggerFactory

/**
 * Window hosting one Microsoft sign-in inside an embedded Chromium ([CefBrowser]).
 *
 * - Each window gets its own [CefRequestContext], which is disposed together with the browser
 *   when the window closes.
 * - Main-frame navigations go through [MsaLoginNavigationPolicy]: allowed pages load in the window,
 *   other web pages are opened in the **system default browser** ([external]), the rest is blocked.
 * - Popups/new windows are intercepted and sent to the system browser instead of opening an
 *   uncontrolled window; downloads, file dialogs and the context menu are suppressed.
 * - Closing the window (including by the user) ends the flow via `onClosed`.
 */
class MicrosoftLoginWindow private constructor(
    private val client: CefClient,
    private val windowTitle: String,
    private val owner: Window?,
    private val onRedirect: (redirectUrl: String) -> Unit,
    private val onClosed: () -> Unit,
) {
    private val log = LoggerFactory.getLogger(MicrosoftLoginWindow::class.java)
    private val context: CefRequestContext = CefRequestContext.createContext { _, _, _, _, _, _, _ -> null }
    private lateinit var browser: CefBrowser
    private lateinit var dialog: JDialog
    private val finished = AtomicBoolean(false)
    private val _state = MutableStateFlow(LoginPageState())
    val state: StateFlow<LoginPageState> = _state.asStateFlow()
    private var released = false

    private fun open(url: String) {
        client.addRequestHandler(object : CefRequestHandlerAdapter() {
            override fun onBeforeBrowse(
                browser: CefBrowser?,
                frame: CefFrame?,
                request: CefRequest?,
                user: Boolean,
                redirects: Boolean,
            ): Boolean {
                val target = request?.url
                if (MsaRedirect.isRedirect(target)) {
                    // Only the first of redirect and window close wins this flag, so exactly one
                    // of onRedirect and onClosed runs. The later windowClosed then finds it set
                    // and skips onClosed.
                    if (finished.compareAndSet(false, true)) {
                        log.info("Microsoft sign-in redirect received; closing the login window")
                        onRedirect(target!!)
                        // Close on the EDT after returning true (cancels this navigation).
                        EventQueue.invokeLater { dispose() }
                    }
                    // Cancelled even when the flow already finished, so a page carrying the code
                    // never loads in the window.
                    return true
                }
                // Embedded frames may load any https page or about:blank; anything else is cancelled.
                if (frame != null && !frame.isMain) {
                    // A URL that does not parse gives null here and is cancelled below.
                    val frameScheme = runCatching {
                        URI(target.orEmpty()).scheme?.lowercase()
                    }.getOrNull()
                    if (frameScheme == "https" ||
                        target.equals("about:blank", ignoreCase = true)
                    ) return false // allow the embedded frame to load and navigate
                    return true
                }
                // Returning true from onBeforeBrowse cancels, so the policy's "allow" result is
                // negated.
                return !handle(target)
            }

            // Links with target="_blank" open in a new tab/window: intercept those too and send
            // them to the default browser instead of opening an uncontrolled window.
            override fun onOpenURLFromTab(
                browser: CefBrowser?,
                frame: CefFrame?,
                targetUrl: String?,
                userGesture: Boolean,
            ): Boolean {
                // True cancels the tab navigation; external() still applies the policy and
                // redirect checks.
                external(targetUrl); return true
            }
        })
        client.addLifeSpanHandler(object : CefLifeSpanHandlerAdapter() {
            // window.open/target=_blank: never open a popup; external web links go to the default browser.
            override fun onBeforePopup(
                browser: CefBrowser?,
                frame: CefFrame?,
                targetUrl: String?,
                targetFrameName: String?,
            ): Boolean {
                // True suppresses the popup in every case.
                external(targetUrl); return true
            }
        })
        client.addDisplayHandler(object : CefDisplayHandlerAdapter() {
            override fun onAddressChange(browser: CefBrowser?, frame: CefFrame?, url: String?) {
                if (frame != null && !frame.isMain) return // only the main URL, not embedded frames
                _state.value = _state.value.copy(url = url.orEmpty())
                // Show the current host in the title so the user can verify it is Microsoft.
                val host = runCatching { URI(url.orEmpty()).host }.getOrNull()
                // The title is changed only on the EDT. The browser is created before the dialog,
                // so early address changes can arrive before the dialog is assigned.
                EventQueue.invokeLater {
                    if (this@MicrosoftLoginWindow::dialog.isInitialized) {
                        dialog.title = if (host != null) "$windowTitle — $host" else windowTitle
                    }
                }
            }
            override fun onTitleChange(browser: CefBrowser?, title: String?) {
                _state.value = _state.value.copy(title = title.orEmpty())
            }
        })
        client.addLoadHandler(object : CefLoadHandlerAdapter() {
            override fun onLoadingStateChange(
                browser: CefBrowser?,
                loading: Boolean,
                canGoBack: Boolean,
                canGoForward: Boolean,
            ) {
                _state.value = _state.value.copy(loading = loading)
            }
        })
        // Downloads must not silently save anything into the user's Downloads folder:
        // a download that is never continued is dropped.
        client.addDownloadHandler(object : CefDownloadHandlerAdapter() {})
        // Cancel file-chooser dialogs (<input type=file>) and do not allow uploading local files
        // from the login window. `return true` with a cancelled callback dismisses the dialog.
        client.addDialogHandler { _, _, _, _, _, callback ->
            callback?.Cancel()
            true
        }
        // No context menu in the login window.
        client.addContextMenuHandler(object : CefContextMenuHandlerAdapter() {
            override fun onBeforeContextMenu(
                browser: CefBrowser?,
                frame: CefFrame?,
                params: CefContextMenuParams?,
                model: CefMenuModel?,
            ) {
                model?.clear()
            }
        })

        // All handlers are registered before the browser exists, so the first navigation to the
        // authorize URL already passes the policy.
        browser = client.createBrowser(url, CefRendering.DEFAULT, false, context)

        dialog = JDialog(owner, windowTitle, Dialog.ModalityType.MODELESS).apply {
            defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
            contentPane.layout = BorderLayout()
            contentPane.add(browser.uiComponent, BorderLayout.CENTER)
            size = Dimension(500, 680)
            minimumSize = Dimension(380, 480)
            setLocationRelativeTo(this.owner)
            addWindowListener(object : WindowAdapter() {
                override fun windowClosed(e: WindowEvent?) {
                    // Runs both for a user close and for dispose(). After a redirect, finished is
                    // already true and only the teardown happens.
                    if (finished.compareAndSet(false, true)) onClosed()
                    releaseBrowser()
                }
            })
            isVisible = true
            toFront()
        }
    }

    /** Applies security policy: true = allow in the login window, false = opened externally or blocked. */
    private fun handle(url: String?): Boolean = when (MsaLoginNavigationPolicy.decide(url)) {
        LoginNavigation.ALLOW -> true
        LoginNavigation.OPEN_EXTERNALLY -> { external(url); false }
        LoginNavigation.BLOCK -> { log.warn("Blocked navigation in the Microsoft login window to {}", url?.substringBefore('?')); false }
    }

    /**
     * Opens a non-login URL in the **system default browser**.
     * Never sends out the redirect URL (it carries the code) and only opens web URLs.
     */
    private fun external(url: String?) {
        if (MsaLoginNavigationPolicy.decide(url) == LoginNavigation.BLOCK) return
        if (url == null) return
        // Redirect URLs carry the authorization code, so they are never handed to another program.
        if (MsaRedirect.isRedirect(url)) return // never send out a URL that carries the code
        val safe = DesktopIntegration.webUrlOrNull(url) ?: return
        log.info("Opening {} in the system browser (outside the Microsoft login window)", url.substringBefore('?'))
        // Opening the system browser runs on a daemon thread so it does not hold the calling
        // callback or keep the JVM alive. Its failures are ignored.
        thread(isDaemon = true, name = "msa-open-external") {
            runCatching { DesktopIntegration.openUrl(safe) }
        }
    }

    fun getScreenBounds(): Rectangle? =
        if (this::dialog.isInitialized && dialog.isShowing) dialog.bounds else null

    /** True if the login window is still open on screen. */
    val isOpen: Boolean get() = this::dialog.isInitialized && dialog.isDisplayable

    /** Closes the window. Idempotent; `onClosed` is not called if the flow already completed. */
    fun dispose() {
        // isDisplayable is false before the dialog exists or after it was disposed; only teardown
        // is left then.
        if (this::dialog.isInitialized && dialog.isDisplayable) {
            dialog.dispose() // fires windowClosed → releaseBrowser()
        } else {
            releaseBrowser()
        }
    }

    private fun releaseBrowser() {
        // Both dispose() and windowClosed reach here, so the flag keeps the teardown to a single
        // run.
        if (released) return
        released = true
        // Each close step is guarded so that a failure does not skip the rest of the teardown.
        runCatching {
            browser.stopLoad()
            // Closing is allowed first so that close(true) is not held back.
            browser.setCloseAllowed()
            browser.close(true)
        }.onFailure { e -> log.warn("Closing the login browser failed", e) }
        // The client passed in is disposed with this window, so each window needs a client of its
        // own.
        runCatching { client.dispose() }.onFailure { e -> log.warn("Disposing the login client failed", e) }
        // Drop the in-memory cookie profile.
        runCatching { context.dispose() }.onFailure { e -> log.warn("Disposing the login request context failed", e) }
        log.info("Microsoft login window closed; its in-memory profile was discarded")
    }

    companion object {
        /**
         * Opens the window at [authorizeUrl] and suspends until the redirect with the code
         * arrives — or throws [LoginWindowClosedException] if the user closes it.
         *
         * The browser is Chromium in windowed mode (not OSR): it paints directly to a native Swing
         * `uiComponent`. Cancelling the coroutine closes the window.
         */
        suspend fun awaitRedirect(
            client: CefClient,
            authorizeUrl: String,
            windowTitle: String,
            owner: Window? = null,
            onOpened: (MicrosoftLoginWindow) -> Unit = {},
        ): String = suspendCancellableCoroutine { cont ->
            var window: MicrosoftLoginWindow? = null
            // Swing objects are built on the EDT. Until this block runs, window stays null, and a
            // cancellation in that gap finds nothing to close.
            EventQueue.invokeLater {
                window = MicrosoftLoginWindow(
                    client = client,
                    windowTitle = windowTitle,
                    owner = owner,
                    onRedirect = { url -> if (cont.isActive) cont.resume(url) },
                    onClosed = { if (cont.isActive) cont.resumeWithException(LoginWindowClosedException()) },
                ).also {
                    it.open(authorizeUrl)
                    // onOpened receives the window only after the dialog is visible.
                    onOpened(it)
                }
            }
            // dispose() runs on the EDT, so the dialog is touched from the Swing thread only.
            cont.invokeOnCancellation { // cancelled: close the window
                EventQueue.invokeLater { window?.dispose() }
            }
        }
    }
}
