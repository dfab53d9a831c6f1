package com.allavel.launcher.features.shortcuts

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.type

import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.SettingsRepository
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.ui.components.OpenMenus

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Beta — keyboard shortcuts bus (the `KEYBOARD_SHORTCUTS` toggle).
 *
 * [onPreviewKey] handles the preview-phase chords and [onKey] the bubble-phase ones.
 * Chord handling is a no-op unless the beta flag is on, and ignores everything but
 * key-down. Actions are **broadcast** as a [SharedFlow] so any subscriber acts.
 */
class KeyboardShortcuts(
    private val settings: SettingsRepository,
    val keys: ShortcutKeys = ShortcutKeys(),
) {
    /** Replay = 0: a shortcut is an edge trigger, not stored state. */
    private val _actions = MutableSharedFlow<ShortcutAction>(extraBufferCapacity = 8)
    /**
     * There is no replay. If nobody is collecting, tryEmit still succeeds and the action is simply
     * lost.
     */
    val actions = _actions.asSharedFlow()

    /**
     * When true every chord passes through instead of firing globally.
     */
    @Volatile
    var suspended: Boolean = false

    /**
     * The page-refresh actions (F5), `token -> action`; the last registered wins.
     */
    private val refreshers = LinkedHashMap<Any, () -> Unit>()

    /**
     * This is read on every event, so toggling the beta flag or suspended takes effect on the next
     * key press. While a menu or dialog is open ([OpenMenus]) no shortcut acts behind it.
     */
    private fun active(): Boolean = !suspended && settings.current.isEnabled(BetaFeature.KEYBOARD_SHORTCUTS) && !OpenMenus.isAnyOpen()

    private fun KeyEvent.stroke() = KeyStroke(
        key = key,
        ctrl = isCtrlPressed,
        meta = isMetaPressed,
        shift = isShiftPressed,
        alt = isAltPressed,
    )

    /** Preview-phase handler. DOWN events only, so a one-shot shortcut fires once per press. */
    fun onPreviewKey(e: KeyEvent): Boolean {
        // Escape closes the topmost open menu regardless of focus and regardless of
        // the beta flag; handling it here keeps focused text fields from swallowing it.
        if (e.type == KeyEventType.KeyDown && e.key == Key.Escape &&
            e.stroke().isPlainEscape() && OpenMenus.dismissTop()
        ) return true
        // An Escape that closed no menu still goes through normal chord matching.
        return handle(e, keys::matchPreview)
    }

    /** True when the stroke is ONLY Escape — any modifier falls through untouched. */
    private fun KeyStroke.isPlainEscape() = !ctrl && !meta && !shift && !alt

    /** Bubble-phase handler for the chords matched by [ShortcutKeys.matchBubble]. */
    fun onKey(e: KeyEvent): Boolean = handle(e, keys::matchBubble)

    /**
     * Match [stroke] against the preview or bubble bindings and publish the action,
     * unless shortcuts are off (beta flag) or [suspended] — the same gate the key
     * events go through.
     */
    fun dispatch(stroke: KeyStroke, preview: Boolean): Boolean {
        if (!active()) return false
        val action = (if (preview) keys.matchPreview(stroke) else keys.matchBubble(stroke)) ?: return false
        // tryEmit returns false once 8 emissions sit undelivered to a slow collector, and the
        // stroke is then reported as unhandled.
        return _actions.tryEmit(action)
    }

    private fun handle(e: KeyEvent, match: (KeyStroke) -> ShortcutAction?): Boolean {
        // Key-up and other event types return false, so they keep propagating.
        if (e.type != KeyEventType.KeyDown || !active()) return false
        val action = match(e.stroke()) ?: return false
        return _actions.tryEmit(action)
    }

    /**
     * Register the page-refresh action (F5), keyed by an owner token. The last
     * registered wins, so re-registering the same token REPLACES it and makes it
     * the newest. [unregisterRefresh] removes it again.
     *
     * Synchronised together with the [refresh] reader so the map is never read
     * mid-mutation.
     */
    @Synchronized
    fun registerRefresh(token: Any, action: () -> Unit) {
        // Removing first moves an existing token to the end of the insertion order. A plain put
        // would keep its old position and it would not become the newest.
        refreshers.remove(token)
        refreshers[token] = action
    }

    /**
     * Unregistering a token that was never registered does nothing.
     */
    @Synchronized
    fun unregisterRefresh(token: Any) { refreshers.remove(token) }

    /**
     * Run the newest registered refresh (F5), or `false` when none is registered.
     */
    fun refresh(): Boolean {
        // Snapshot the action under the monitor, then invoke it OUTSIDE so a
        // refresher that re-registers itself can't deadlock this lock.
        val action = synchronized(this) { refreshers.values.lastOrNull() } ?: return false
        // This runs on the caller's thread. An action snapshotted just before a concurrent
        // unregister still runs once.
        action()
        return true
    }
}
