/*
 * Shows a connection code and its link as selectable text with copy buttons, next to a QR square
 * that encodes the link rather than the code. ShareCodeCard builds two composable pieces, the
 * details column and the QR column, then either stacks them when compact is true or sets them side
 * by side with the details taking the leftover width. Both copy buttons put a string on the
 * desktop clipboard and then post the same copied notice. QrCode encodes its text with ZXing once
 * per distinct text and paints the matrix as black squares on a white surface, scaled and centred
 * to fit.
 */
package com.allavel.launcher.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.allavel.launcher.core.LocalAppServices
import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.invoke
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * Shared presentation for a link + connection code: selectable
 * text, one-click copy, and a QR square that mirrors the link.
 */
@Composable
fun ShareCodeCard(
    code: String,
    url: String,
    hint: String,
    modifier: Modifier = Modifier,
    readyText: String? = null,
    compact: Boolean = false,
    qrSize: Dp = 132.dp,
    /** Extra trailing content in the button row. */
    footer: @Composable () -> Unit
        = {
    },
    ) {
        // Read once here so both button click handlers post through the same notifier and the same
        // copied text below.
        val services = LocalAppServices.current
        val copied = UiText.of(CommonStrings.copied)
        // Held as a lambda so the same content can be placed in either of the two layouts at the
        // end without being written twice.
        val details: @Composable () -> Unit
            = {
                Column(verticalArrangement = Arrangement.spacedBy(if (readyText != null) 10.dp else 6.dp)
    ) {
            // Shown only when readyText is given, and in that case the column spacing above grows
            // from 6 dp to 10 dp.
            readyText?.let {
            Text(it, style = MaterialTheme.typography.titleMedium)
        }
            Text(
                CommonStrings.code(),
                style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            SelectionContainer {
            Text(
                code,
                style = MaterialTheme.typography.headlineSmall.copy(
                    fontFamily = FontFamily.Monospace, letterSpacing = 2.sp,
                    fontWeight = FontWeight.SemiBold
                )
            )
        }
            Text(
                CommonStrings.link(),
                style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            SelectionContainer {
            Text(
                url, style = MaterialTheme.typography.bodySmall,
                maxLines = 2, overflow = TextOverflow.Ellipsis
            )
        }
            // FlowRow moves the buttons onto new lines when there is not enough width for them
            // side by side, and any footer content goes after the two copy buttons.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
            // Copies the raw code to the clipboard first and then posts the copied notice.
            FilledTonalButton(onClick = {
                DesktopIntegration.copyToClipboard(code)
                services.notifier.info(copied)
            }) {
                // The description is null because the Text beside it already names the action.
                Icon(Icons.Outlined.ContentCopy, null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text(CommonStrings.copyCode())
            }
            // Works like the code button but copies the full url.
            OutlinedButton(onClick = {
                DesktopIntegration.copyToClipboard(url)
                services.notifier.info(copied)
            }) {
                Icon(Icons.Outlined.Link, null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text(CommonStrings.copyLink())
            }
            footer()
        }
        }
    }
    // The square encodes url, not code, and hint is used both as the visible caption and as the
    // screen-reader description of the square.
    val qr: @Composable () -> Unit = {
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally
    ) {
            QrCode(
                url, size = qrSize,
                modifier = Modifier.semantics { contentDescription = hint })
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon is decorative, so it has no description, and the caption beside it carries
            // the meaning.
            Icon(
                Icons.Outlined.QrCode2, contentDescription = null, modifier = Modifier.size(14.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.width(4.dp))
            Text(
                hint, style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        }
    }
    // When compact is true, the details go above the QR. Otherwise the details Box takes weight 1f
    // of the row, so the QR keeps its fixed qrSize width on the right.
    if (compact) {
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(16.dp)
    ) { details(); qr() }
    } else {
        Row(
            modifier = modifier, horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.Top
    ) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { details() }
            qr()
        }
    }
}

/** Renders `text` as a QR matrix with ZXing. */
@Composable
fun QrCode(text: String, size: Dp, modifier: Modifier = Modifier) {
    // Keyed on text, so the encoding runs again only when the text changes and not on every
    // recomposition. A width and height of 0 make ZXing return the matrix at its natural module
    // count, including the 2-module margin, and the Canvas does the scaling.
    val matrix = remember(text) {
        QRCodeWriter().encode(
            text, BarcodeFormat.QR_CODE, 0, 0,
            mapOf(EncodeHintType.MARGIN to 2, EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M)
    )
    }
    // The white fill keeps the dark modules on a light ground whatever the theme colours are.
    Surface(
        modifier = modifier.size(size),
        shape = MaterialTheme.shapes.medium, color = Color.White
    ) {
        Canvas(Modifier.fillMaxSize().padding(6.dp)) {
            val cells = matrix.width
            // Takes the smaller of the two per-axis sizes so the modules stay square and the whole
            // matrix fits. For example, a 120 by 130 px canvas and a 29-module matrix give cell =
            // min(120/29, 130/29), about 4.14 px.
            val cell = minOf(this.size.width / cells, this.size.height / matrix.height)
            // Centres the matrix in the leftover space. In the example above, ox is 0 and oy is
            // (130 - 120) / 2 = 5 px.
            val ox = (this.size.width - cell * cells) / 2f
            val oy = (this.size.height - cell * matrix.height) / 2f
            for (y in 0 until matrix.height) for (x in 0 until cells) {
                if (matrix[x, y])
                    // Each rect is drawn half a pixel larger than its cell so that neighbouring
                    // rects overlap slightly. This hides the thin seams that fractional cell sizes
                    // would otherwise leave between black modules.
                    drawRect(
                        Color.Black, Offset(ox + x * cell, oy + y * cell),
                        Size(cell + 0.5f, cell + 0.5f)
                    )
            }
        }
    }
}
