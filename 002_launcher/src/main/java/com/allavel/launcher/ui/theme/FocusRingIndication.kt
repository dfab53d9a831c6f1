package com.allavel.launcher.ui.theme

import androidx.compose.foundation.IndicationInstance
import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Simple indication factory class to draw focus rings.
 */
class FocusRingIndication constructor(
    private val base: IndicationNodeFactory,
    private val color: Color,
    private val width: Dp = 2.dp,
    private val radius: Dp = 10.dp,
) : IndicationNodeFactory {
    /**
     * Wraps the base node rather than replacing it, so the base indication's own effects still
     * apply alongside the ring.
     */
    override fun create(interactionSource: InteractionSource): DelegatableNode =
        FocusRingNode(base.create(interactionSource), interactionSource, color, width, radius)

    /**
     * All four fields take part so that a change of base, colour or size counts as a different
     * indication.
     */
    override fun equals(other: Any?): Boolean =
        other is FocusRingIndication &&
            other.base == base &&
            other.color == color &&
            other.width == width &&
            other.radius == radius

    /**
     * Hashes the same four fields as equals(); keep both in step.
     */
    override fun hashCode(): Int =
        ((base.hashCode() * 31 + color.hashCode()) * 31 + width.hashCode()) * 31 + radius.hashCode()
}
