package com.allavel.launcher.ui.theme

import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.node.DelegatingNode
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.launch

/**
 * Delegating node that combines a ring draw node with the caller's own node and
 * shows the ring while the InteractionSource holds at least one Focus interaction.
 */
private class FocusRingNode(
    base: DelegatableNode,
    private val source: InteractionSource,
    private val color: Color,
    private val width: Dp,
    private val radius: Dp,
) : DelegatingNode() {

    /**
     * The ring is delegated before the caller's node, so it comes first among this node's
     * delegates.
     */
    private val ring = delegate(RingDrawNode(color, width, radius))

    init {
        // The caller's node is delegated after the ring node.
        delegate(base)
    }

    override fun onAttach() {
        coroutineScope.launch {
            // Tracks every Focus that has not been matched by an Unfocus yet, so one stray Unfocus
            // does not hide the ring. The list is rebuilt on each attach.
            val focuses = mutableListOf<FocusInteraction.Focus>()
            source.interactions.collect { interaction ->
                when (interaction) {
                    is FocusInteraction.Focus -> focuses.add(interaction)
                    is FocusInteraction.Unfocus -> focuses.remove(interaction.focus)
                }
                // setFocused ignores repeated values, so calling it on every interaction costs no
                // extra redraws.
                ring.setFocused(focuses.isNotEmpty())
            }
        }
    }
}
