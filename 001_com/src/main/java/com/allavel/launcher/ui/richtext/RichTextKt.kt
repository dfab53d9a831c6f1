package com.allavel.launcher.ui.richtext

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * With no provider above, the style defaults to Document. Because this local is static, a new
 * value recomposes the whole subtree below it.
 */
private val LocalRichTextStyle = staticCompositionLocalOf { RichTextStyle.Document }

@Composable
private fun Block(block: MdBlock) {
    val t = MaterialTheme.typography
    val c = MaterialTheme.colorScheme
    when (block) {
        is MdBlock.Heading -> {
            val doc = LocalRichTextStyle.current == RichTextStyle.Document
            // Any level outside 1..3, including 0 or negative values, falls back to titleSmall.
            val heading = when (block.level) {
                1 -> if (doc) t.headlineSmall else t.titleLarge
                2 -> if (doc) t.titleLarge else t.titleMedium
                3 -> if (doc) t.titleMedium else t.titleSmall
                else -> t.titleSmall
            }
            Column(modifier = Modifier.padding(top = if (block.level <= 2) 8.dp else 2.dp)) {
                Inlines(block.content, heading.copy(fontWeight = FontWeight.SemiBold))
                if (doc && block.level <= 2) {
                    Spacer(Modifier.height(6.dp))
                    HorizontalDivider(color = c.outlineVariant)
                }
            }
        }
        is MdBlock.Paragraph -> Inlines(block.content, t.bodyMedium)
        is MdBlock.ListBlock -> Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            block.items.forEachIndexed { i, item ->
                Row(verticalAlignment = Alignment.Top) {
                    // Numbering starts from block.start, so start = 3 gives "3.", "4.", "5.". The
                    // fixed marker width keeps item bodies aligned, and ordered lists get more
                    // room for multi-digit numbers.
                    Text(
                        if (block.ordered) "${block.start + i}." else "•",
                        style = t.bodyMedium,
                        color = c.onSurfaceVariant,
                        modifier = Modifier.width(if (block.ordered) 26.dp else 16.dp)
                    )
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Items hold whole blocks, so lists and quotes can nest to any depth.
                        Blocks(item)
                    }
                }
            }
        }
        is MdBlock.Quote -> Row(Modifier.height(IntrinsicSize.Min)) {
            // The bar can fill the quote's height only because the Row is sized with
            // IntrinsicSize.Min, which bounds fillMaxHeight to the tallest child. Without it, the
            // bar would not follow the quoted text.
            Box(Modifier.width(3.dp).fillMaxHeight().background(c.outline, MaterialTheme.shapes.extraSmall))
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Blocks(block.blocks)
            }
        }
        is MdBlock.Code -> Surface(
            shape = MaterialTheme.shapes.small,
            color = c.surfaceContainerHigh,
            modifier = Modifier.fillMaxWidth()
        ) { Text(block.text, style = t.bodySmall.copy(fontFamily = FontFamily.Monospace), modifier = Modifier.padding(10.dp)) }
        is MdBlock.Table -> Table(block)
        MdBlock.Rule -> HorizontalDivider(Modifier.padding(vertical = 4.dp), color = c.outlineVariant)
    }
}
