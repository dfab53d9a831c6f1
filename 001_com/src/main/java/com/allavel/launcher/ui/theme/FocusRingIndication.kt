/*
 * Wraps a base indication factory so that every node it creates is a FocusRingNode, which holds
 * the base node together with the ring colour, width and radius; equality and hash both cover all
 * four values.
 */
package com.allavel.launcher.ui.theme

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Enveloppe l'indication `base` dans un [FocusRingNode] qui reçoit la couleur, l'épaisseur
 * et le rayon de l'anneau de focus.
 */
class FocusRingIndication(
    private val base: IndicationNodeFactory,
    private val color: Color,
    private val width: Dp = 2.dp,
    private val radius: Dp = 10.dp,
) : IndicationNodeFactory {
    /**
     * The base node is built from the same interactionSource and handed to the ring node.
     */
    override fun create(interactionSource: InteractionSource): DelegatableNode =
        FocusRingNode(base.create(interactionSource), interactionSource, color, width, radius)

    override fun equals(other: Any?) =
        other is FocusRingIndication && other.base == base && other.color == color &&
            other.width == width && other.radius == radius

    /**
     * Combines the same four values that equals compares, so equal instances share a hash.
     */
    override fun hashCode(): Int =
        ((base.hashCode() * 31 + color.hashCode()) * 31 + width.hashCode()) * 31 + radius.hashCode()
}
