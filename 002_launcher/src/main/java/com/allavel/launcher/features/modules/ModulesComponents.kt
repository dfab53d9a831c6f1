/*
 * Compose pieces for the modules screens: a module icon loader, two small theme-coloured markers,
 * a permission row, a scrollable consent dialog and a host for runtime confirmation requests.
 * PermissionConsentDialog draws one PermissionRow for each permission string it is given.
 * ModuleConfirmationHost tells the manager when it is attached and detached. It watches the
 * broker's pending list, shows only the head entry and sends the user's decision back through
 * broker.answer, using that entry's id. All visible text comes from ModulesStrings, except the
 * fixed badge label, and the icons come from ModuleIcons.
 */
package com.allavel.launcher.features.modules

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.net.ImagePolicy
import com.allavel.launcher.features.modules.runtime.ConfirmDecision
import com.allavel.launcher.features.modules.runtime.Permissions
import com.allavel.launcher.i18n.Tr
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.components.accentButtonColors
import com.allavel.launcher.ui.components.rememberRemoteImage
import com.allavel.launcher.ui.theme.extended
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.file.Path

/**
 * Ícone de módulo: sem arquivo local, a URL remota (só HTTPS); com arquivo, o
 * arquivo decodificado fora da thread principal. Fallback = ícone de extensão.
 */
@Composable
fun ModuleIconView(
    services: AppServices,
    url: String?,
    file: Path?,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    // The URL is handed over only when there is no local file, so a local file always wins over
    // the remote image, and remote loading is limited to HTTPS by the policy.
    val remote = rememberRemoteImage(url.takeIf { file == null }, ImagePolicy.HttpsOnly, size)
    // The state is keyed on the file path, so a different path restarts decoding. It starts as
    // null, which means the fallback icon is drawn until the decode finishes.
    val local = produceState<ImageBitmap?>(null, file) {
        value = file?.let {
            // The whole file is read into memory on the IO dispatcher, so neither disk access nor
            // decoding runs on the composition thread.
            withContext(Dispatchers.IO) {
                // Any exception, such as a missing file or bytes Skia cannot decode, turns into
                // null, and the fallback icon is drawn instead of the view failing.
                runCatching {
                    org.jetbrains.skia.Image.makeFromEncoded(java.nio.file.Files.readAllBytes(it))
                        .toComposeImageBitmap()
                }.getOrNull()
            }
        }
    }
    // When a file is given, the remote result is never looked at, so a file that fails to decode
    // shows the fallback rather than the URL image.
    val bitmap = (if (file != null) local.value else remote.value)
    val shape = MaterialTheme.shapes.medium
    if (bitmap != null) {
        Image(bitmap, contentDescription = null, modifier = modifier.size(size).clip(shape))
    } else {
        // The placeholder keeps the same size and shape as a real icon, and the glyph is half that
        // size. For example, a size of 48.dp gives a 24.dp extension icon.
        Surface(modifier = modifier.size(size), shape = shape,
            color = MaterialTheme.colorScheme.surfaceContainerHighest) {
            Box(contentAlignment = Alignment.Center) {
                Icon(Icons.Outlined.Extension, contentDescription = null,
                    modifier = Modifier.size(size * 0.5f),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/**
 * Pill "oficial" no par accentContainer/onAccentContainer do tema.
 */
@Composable
fun OfficialBadge(modifier: Modifier = Modifier) {
    // The label is padded 8.dp left and right and 2.dp top and bottom, which gives the pill its
    // short, wide shape.
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.extended.accentContainer,
        contentColor = MaterialTheme.extended.onAccentContainer,
    ) {
        Text(
            "OFICIAL",
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Ponto redondo de 8dp na cor de acento do tema.
 */
@Composable
fun LiveDot(modifier: Modifier = Modifier) {
    // clip comes before background, so the accent fill is cut to a circle. With the order
    // reversed, the fill would be drawn as a square.
    Box(
        modifier = modifier.size(8.dp).clip(CircleShape)
            .background(MaterialTheme.extended.accent),
    )
}

/**
 * Linha de permissão: ícone, nome, marcas "nova" (`highlighted`) e
 * [Permissions.ASKS_FIRST], e descrição; em `http:host` o host entra como
 * argumento do texto. O [trailing] fica no fim da linha.
 */
@Composable
fun PermissionRow(
    permission: String,
    highlighted: Boolean = false,
    trailing: @Composable () -> Unit = {},
) {
    // For "http:somehost" this gives "somehost". For other permissions removePrefix returns the
    // string unchanged, but the value is then only used in the http branches.
    val host = permission.removePrefix("http:")
    val isHttp = permission.startsWith("http:")
    val shape = MaterialTheme.shapes.medium
    // Highlighting swaps both the container colour and the content colour to the accent pair, so
    // text and icon stay readable on the accent background.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = shape,
        color = if (highlighted) MaterialTheme.extended.accentContainer
        else MaterialTheme.colorScheme.surfaceContainerHigh,
        contentColor = if (highlighted) MaterialTheme.extended.onAccentContainer
        else MaterialTheme.colorScheme.onSurface,
    ) {
        Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Icon(
                ModuleIcons.permission(permission),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all the width left over, which keeps trailing
            // pinned to the end of the row whatever the text length.
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // For http permissions the host is passed as an argument to the localized
                    // name. Other permissions call the text with no arguments.
                    Text(
                        if (isHttp) ModulesStrings.permissionName(permission)(host)
                        else ModulesStrings.permissionName(permission)(),
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // The "new" marker appears only for highlighted rows.
                    if (highlighted) {
                        Spacer(Modifier.width(8.dp))
                        Text(
                            ModulesStrings.newPermission(),
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    // The asks-first marker does not depend on highlighting, so a row can show
                    // both markers at once.
                    if (Permissions.ASKS_FIRST.contains(permission)) {
                        Spacer(Modifier.width(8.dp))
                        Text(
                            "· " + ModulesStrings.asksFirst(),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                // The description follows the same rule as the name: the host is passed as an
                // argument only for http: permissions. Its colour switches to the accent content
                // colour when highlighted, so it does not look faded on the accent container.
                Text(
                    if (isHttp) ModulesStrings.permissionDescription(permission)(host)
                    else ModulesStrings.permissionDescription(permission)(),
                    style = MaterialTheme.typography.bodySmall,
                    color = if (highlighted) MaterialTheme.extended.onAccentContainer
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // trailing is composed last in the row, after the weighted column, so it sits at the
            // far right and takes only its own size.
            trailing()
        }
    }
}

/**
 * Diálogo de consentimento: uma lista plana de [PermissionRow], com as de
 * [highlighted] destacadas; a lista inteira rola.
 */
@Composable
fun PermissionConsentDialog(
    title: String,
    intro: String,
    permissions: List<String>,
    highlighted: Set<String>,
    confirmLabel: String,
    footer: String?,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Both the dismiss button and a dismiss request from the dialog (such as tapping outside) call
    // onDismiss. Only the confirm button calls onConfirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = onConfirm, colors = accentButtonColors()) {
                Text(confirmLabel)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(ModulesStrings.dismiss()) } },
        title = { Text(title) },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 460.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(intro, style = MaterialTheme.typography.bodyMedium)
                // An empty list adds a "none" message under the intro. The intro and the optional
                // footer are still shown.
                if (permissions.isEmpty()) {
                    Text(
                        ModulesStrings.consentNone(),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Entries in highlighted that are not in permissions are never shown. Rows appear
                // in list order.
                permissions.forEach { p ->
                    // key(p): cada linha mantém identidade estável pela permissão
                    key(p) { PermissionRow(p, highlighted = p in highlighted) }
                }
                // A null footer leaves the line out entirely.
                footer?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
            }
        },
    )
}

/**
 * Mostra a primeira confirmação pendente do broker do [manager] e responde
 * ALLOW, ALLOW_ALWAYS ou DENY.
 */
@Composable
fun ModuleConfirmationHost(manager: ModuleManager) {
    // Keyed on the manager, so dialogHostDetached is called when the host leaves composition or
    // before it attaches to a different manager. Each attach call is matched by one detach.
    androidx.compose.runtime.DisposableEffect(manager) {
        manager.dialogHostAttached()
        onDispose { manager.dialogHostDetached() }
    }
    // Every change to the broker's pending list recomposes the host.
    val pending by manager.broker.pending.collectAsState()
    // With nothing pending, nothing is drawn. Only the head of the list is shown, and later
    // requests wait until the head changes.
    val current = pending.firstOrNull() ?: return
    // key(current.id): um diálogo novo não herda o estado "sempre permitir" do anterior.
    key(current.id) {
        // Remembered inside key(current.id), so the checkbox starts unchecked for each new
        // request.
        var always by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
        val req = current.request
        // The dismiss request handler does nothing, so tapping outside or pressing back cannot
        // close the dialog. The request stays on screen until Allow or Deny calls broker.answer.
        AlertDialog(
            onDismissRequest = { /* fecha pelos botões — decisão explícita */ },
            icon = {
                Icon(
                    ModuleIcons.permission(req.permission),
                    contentDescription = null,
                )
            },
            title = { Text(ModulesStrings.confirmTitle(req.moduleName)) },
            text = {
                Column(
                    modifier = Modifier
                        .heightIn(max = 420.dp)
                        // o corpo inteiro do diálogo rola, incluindo o toggle
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The action description is shown first. The bullet list of items appears only
                    // when the request has any.
                    Text(req.action.text(), style = MaterialTheme.typography.bodyMedium)
                    if (req.items.isNotEmpty()) {
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = MaterialTheme.shapes.medium,
                            color = MaterialTheme.colorScheme.surfaceContainerHigh,
                        ) {
                            Column(
                                modifier = Modifier.padding(12.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                req.items.forEach { item ->
                                    Text(
                                        "• " + item.text(),
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The checkbox only decides what Allow sends: ALLOW_ALWAYS when checked,
                        // otherwise ALLOW. Deny always sends DENY, whatever the checkbox says.
                        Checkbox(checked = always, onCheckedChange = { always = it })
                        Text(
                            ModulesStrings.alwaysAllow(),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        manager.broker.answer(
                            current.id,
                            if (always) ConfirmDecision.ALLOW_ALWAYS else ConfirmDecision.ALLOW,
                        )
                    },
                    colors = accentButtonColors(),
                ) { Text(ModulesStrings.allow()) }
            },
            dismissButton = {
                TextButton(
                    onClick = { manager.broker.answer(current.id, ConfirmDecision.DENY) },
                ) { Text(ModulesStrings.deny()) }
            },
        )
    }
}
