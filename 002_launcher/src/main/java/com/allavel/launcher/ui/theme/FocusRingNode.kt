/*
 * Wraps a base indication node and a delegated ring node, showing the ring while the interaction
 * source holds at least one unmatched focus. On attach it collects interactions in the node's
 * coroutine scope and passes the result to the ring through setFocused.
 */
package com.allavel.launcher.ui.theme

import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.node.DelegatingNode
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.launch

/**
 * Indication node to draw focus rings.
 */
internal class FocusRingNode(
    base: DelegatableNode,
    private val source: InteractionSource,
    private val color: Color,
    private val width: Dp,
    private val radius: Dp,
) : DelegatingNode() {
    val ring: RingDrawNode = delegate(RingDrawNode(color, width, radius))

    init {
        delegate(base)
    }

    override fun onAttach() {
        coroutineScope.launch {
            // Unfocus removes its paired Focus, so two Focus events followed by one Unfocus keep
            // the ring on.
            val focusInteractions = mutableListOf<FocusInteraction.Focus>()
            source.interactions.collect { interaction ->
                when (interaction) {
                    is FocusInteraction.Focus -> focusInteractions.add(interaction)
                    is FocusInteraction.Unfocus -> focusInteractions.remove(interaction.focus)
                }
                ring.setFocused(focusInteractions.isNotEmpty())
            }
        }
    }
}
