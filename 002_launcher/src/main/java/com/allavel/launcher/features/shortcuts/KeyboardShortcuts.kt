package com.allavel.launcher.features.shortcuts

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.SettingsRepository
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.ui.components.OpenMenus
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Dispatcher des raccourcis clavier.
 *
 * **Deux phases :**
 *
 * 1. **[onPreviewKey] — phase capture** : Escape sans modificateur ferme d'abord le
 *    menu ouvert au sommet, sinon le raccourci est cherché par [ShortcutKeys.matchPreview].
 * 2. **[onKey] — phase bubble** : le raccourci est cherché par [ShortcutKeys.matchBubble].
 *
 * Les actions reconnues sont émises sur [actions].
 */
class KeyboardShortcuts(
    private val settings: SettingsRepository,
    val keys: ShortcutKeys = ShortcutKeys(),
) {
    /**
     * With 8 spare slots tryEmit never suspends; once 8 actions await a slow collector it returns
     * false and the key is left unconsumed.
     */
    private val _actions = MutableSharedFlow<ShortcutAction>(extraBufferCapacity = 8)
    val actions: SharedFlow<ShortcutAction> = _actions.asSharedFlow()
    /**
     * Insertion order makes the last entry the most recently registered; guarded by this object's
     * monitor.
     */
    private val refreshers = LinkedHashMap<Any, () -> Unit>()

    /**
     * Tant que vrai, aucun raccourci n'est traité.
     */
    @Volatile var suspended = false

    /**
     * Read on every event, so toggling the beta setting or suspended takes effect at the next key.
     */
    private fun active(): Boolean = !suspended && settings.current.isEnabled(BetaFeature.KEYBOARD_SHORTCUTS)

    private fun KeyEvent.stroke() = KeyStroke(key, isCtrlPressed, isMetaPressed, isShiftPressed, isAltPressed)

    /**
     * Phase capture. Escape sans modificateur ferme le menu ouvert au sommet s'il y en a
     * un ; sinon le raccourci de capture est cherché. Vrai si l'événement est consommé.
     */
    fun onPreviewKey(event: KeyEvent): Boolean {
        // Escape key-ups skip this branch, and handle then rejects them as non-KeyDown.
        if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
            val stroke = event.stroke()
            // If modifiers are held or no menu was open, Escape still goes to preview matching and
            // may trigger a shortcut.
            if (stroke.isPlainEscape() && OpenMenus.dismissTop()) return true
        }
        return handle(event) { keys.matchPreview(it) }
    }

    /** Aucun modificateur n'est pressé. */
    private fun KeyStroke.isPlainEscape(): Boolean =
        !ctrl && !meta && !shift && !alt

    /**
     * Phase bubble. Vrai si une action a été émise pour la touche.
     */
    fun onKey(event: KeyEvent): Boolean = handle(event) { keys.matchBubble(it) }

    /**
     * Traite une frappe déjà décodée, dans la phase voulue ; vrai si une action a été émise.
     */
    fun dispatch(stroke: KeyStroke, preview: Boolean): Boolean {
        if (!active()) return false
        val action = if (preview) keys.matchPreview(stroke) else keys.matchBubble(stroke)
        // False on no match or a full buffer.
        return action != null && _actions.tryEmit(action)
    }

    private fun handle(event: KeyEvent, match: (KeyStroke) -> ShortcutAction?): Boolean {
        // Only key-down emits, so a press and its release give at most one action.
        if (event.type != KeyEventType.KeyDown || !active()) return false
        val action = match(event.stroke()) ?: return false
        return _actions.tryEmit(action)
    }

    /**
     * Enregistre une fonction d'actualisation ; [refresh] appelle la dernière enregistrée.
     * Réenregistrer un jeton la replace en dernière position.
     */
    @Synchronized
    fun registerRefresh(token: Any, action: () -> Unit) {
        // Putting an existing key keeps its old position in a LinkedHashMap; removing first moves
        // it to the end.
        refreshers.remove(token)
        refreshers[token] = action
    }

    @Synchronized
    fun unregisterRefresh(token: Any) {
        refreshers.remove(token)
    }

    /** @return vrai s'il y avait une fonction d'actualisation enregistrée. */
    fun refresh(): Boolean {
        // Invoked outside the lock so a long refresh does not block registration from other
        // threads.
        val refresh = synchronized(this) { refreshers.values.lastOrNull() } ?: return false
        refresh()
        return true
    }
}
