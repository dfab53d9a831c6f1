/*
 * Draws a running module's UI, which the module supplies as a tree of nodes, and routes user
 * events back to the module's handlers. ModulePageScreen finds the module's runtime, collects its
 * page and revision flows, and builds a NodeEnv that bundles the revision with callbacks for
 * dispatching handlers, loading images and drawing chat nodes. PageView and NodeView then walk the
 * tree; each node view reads its node's fields and calls env.dispatch with a handler reference and
 * an argument list. Text inputs keep local state in an InputHolder so typing stays responsive,
 * debounce edits before they reach the module, and decide once per revision whether a re-rendered
 * value may overwrite the user's text.
 */
package com.allavel.launcher.features.modules

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.modules.ai.AgentChatSurface
import com.allavel.launcher.features.modules.ai.AllavelAiExtension
import com.allavel.launcher.features.modules.runtime.ButtonNode
import com.allavel.launcher.features.modules.runtime.CardNode
import com.allavel.launcher.features.modules.runtime.ChatNode
import com.allavel.launcher.features.modules.runtime.HandlerRef
import com.allavel.launcher.features.modules.runtime.ImageNode
import com.allavel.launcher.features.modules.runtime.InputNode
import com.allavel.launcher.features.modules.runtime.ListNode
import com.allavel.launcher.features.modules.runtime.ModuleRuntime
import com.allavel.launcher.features.modules.runtime.PageNode
import com.allavel.launcher.features.modules.runtime.ProgressNode
import com.allavel.launcher.features.modules.runtime.SelectNode
import com.allavel.launcher.features.modules.runtime.SwitchNode
import com.allavel.launcher.features.modules.runtime.TextNode
import com.allavel.launcher.features.modules.runtime.UiNode
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.DropdownMenu
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The page a running module draws with `allavel.ui.render`: its title, actions and node tree. Events
 * go back to the module's handlers; the Enzica module's chat node is drawn by its agent session.
 */
@Composable
fun ModulePageScreen(ctx: FeatureContext, moduleId: String) {
    // Runtimes are a map keyed by module id; collecting it recomposes the screen when a module's
    // runtime appears or goes away.
    val runtimes by ctx.services.modules.runtimes.collectAsState()
    val runtime = runtimes[moduleId]
    // Composed before either early return, so the host is present whether or not a runtime or page
    // exists yet.
    ModuleConfirmationHost(ctx.services.modules)
    // No runtime for this id is shown as the disabled state.
    if (runtime == null) {
        Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
            Text(ModulesStrings.stateDisabled(), style = MaterialTheme.typography.titleMedium)
        }
        return
    }
    val page by runtime.page.collectAsState()
    val revision by runtime.revision.collectAsState()
    // Keyed on runtime and revision: each new revision yields a new NodeEnv, which is how
    // InputView learns that the module rendered again.
    val env = remember(runtime, revision) {
        NodeEnv(
            revision = revision,
            dispatch = { ref, args -> runtime.dispatch(ref, args) },
            loadImage = { node -> loadModuleImage(node) },
            chat = { node -> ModuleChat(node, runtime, ctx.services) },
        )
    }
    val current = page
    // A runtime with no page yet counts as starting; nothing of the module is drawn until it
    // renders.
    if (current == null) {
        Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
            Text(ModulesStrings.stateStarting(), style = MaterialTheme.typography.titleMedium)
        }
        return
    }
    PageView(current, env)
}

/** The module's file image, decoded off the main thread; remote images are not fetched for module pages. */
private suspend fun loadModuleImage(node: ImageNode): ImageBitmap? =
    node.file?.let { file ->
        withContext(Dispatchers.IO) {
            // A read or decode failure yields null, as does a node without a file; ImageView then
            // shows an empty box.
            runCatching {
                org.jetbrains.skia.Image.makeFromEncoded(java.nio.file.Files.readAllBytes(file)).toComposeImageBitmap()
            }.getOrNull()
        }
    }

/**
 * Only a runtime whose official extension is an AllavelAiExtension gets the agent chat surface;
 * any other module's chat node shows just its placeholder text, or an empty string when that is
 * null.
 */
@Composable
private fun ModuleChat(node: ChatNode, runtime: ModuleRuntime, services: AppServices) {
    val ext = runtime.official as? AllavelAiExtension
    if (ext != null) AgentChatSurface(node, runtime, ext, services)
    else Text(node.placeholder ?: "", color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * Draws the header with the title, an optional subtitle and the action buttons at the right, then
 * each child in order.
 */
@Composable
private fun PageView(page: PageNode, env: NodeEnv) {
    // A page holding a chat gives the chat the whole height instead of scrolling it.
    val hasChat = page.children.any { it is ChatNode }
    // Scrolling is added only when no chat child exists, so in a chat page the Box with weight 1
    // can take the height left over by the other children.
    Column(
        Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 16.dp)
            .let { if (hasChat) it else it.verticalScroll(rememberScrollState()) },
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(page.title, style = MaterialTheme.typography.headlineSmall)
                page.subtitle?.let {
                    Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // Actions are drawn with ButtonView, so they follow the same variant rules as buttons
            // in the tree.
            page.actions.forEach { ButtonView(it, env) }
        }
        page.children.forEach { child ->
            if (child is ChatNode) Box(Modifier.weight(1f)) { env.chat(child) } else NodeView(child, env)
        }
    }
}

/** Draws one node of a module's UI tree. */
@Composable
fun NodeView(node: UiNode, env: NodeEnv) {
    // A nested PageNode is drawn with the full PageView layout, header included; chat nodes go
    // through env.chat, like top-level ones.
    when (node) {
        is PageNode -> PageView(node, env)
        is CardNode -> CardView(node, env)
        is ListNode -> ListView(node, env)
        is ButtonNode -> ButtonView(node, env)
        is TextNode -> TextView(node)
        is InputNode -> InputView(node, env)
        is SelectNode -> SelectView(node, env)
        is SwitchNode -> SwitchView(node, env)
        is ImageNode -> ImageView(node, env)
        is ProgressNode -> ProgressView(node)
        is ChatNode -> env.chat(node)
    }
}

/**
 * The whole card becomes clickable only when the node has onClick, which is dispatched with no
 * arguments; row set to true lays the children side by side instead of stacked.
 */
@Composable
private fun CardView(node: CardNode, env: NodeEnv) {
    val click = node.onClick
    Card(Modifier.fillMaxWidth().let { if (click != null) it.clickable { env.dispatch(click, emptyList()) } else it }) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            node.title?.let { Text(it, style = MaterialTheme.typography.titleMedium) }
            node.subtitle?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            if (node.row) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    node.children.forEach { NodeView(it, env) }
                }
            } else {
                node.children.forEach { NodeView(it, env) }
            }
        }
    }
}

@Composable
private fun ListView(node: ListNode, env: NodeEnv) {
    // An empty list draws only its emptyText, or nothing at all when that is null.
    if (node.items.isEmpty()) {
        node.emptyText?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        node.items.forEach { item ->
            val click = item.onClick
            // A row is clickable only when its item has a handler; the padding comes after
            // clickable, so the touch area includes it.
            Row(
                Modifier.fillMaxWidth()
                    .let { if (click != null) it.clickable { env.dispatch(click, emptyList()) } else it }
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(item.title, style = MaterialTheme.typography.bodyLarge)
                    item.subtitle?.let {
                        Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                // The optional trailing node goes through NodeView, so it can be any node type.
                item.trailing?.let { NodeView(it, env) }
            }
        }
    }
}

@Composable
private fun ButtonView(node: ButtonNode, env: NodeEnv) {
    // Buttons always dispatch their handler with an empty argument list.
    val onClick = { env.dispatch(node.onClick, emptyList()) }
    // Only "primary" and "text" are recognised; any other variant gives an outlined button, and
    // disabled applies to all three.
    when (node.variant) {
        "primary" -> Button(onClick = onClick, enabled = !node.disabled) { Text(node.label) }
        "text" -> TextButton(onClick = onClick, enabled = !node.disabled) { Text(node.label) }
        else -> OutlinedButton(onClick = onClick, enabled = !node.disabled) { Text(node.label) }
    }
}

@Composable
private fun TextView(node: TextNode) {
    // An unrecognised or missing style falls back to bodyMedium; "code" is bodyMedium in a
    // monospace font.
    val style = when (node.style) {
        "title" -> MaterialTheme.typography.titleLarge
        "subtitle" -> MaterialTheme.typography.titleMedium
        "caption" -> MaterialTheme.typography.bodySmall
        "code" -> MaterialTheme.typography.bodyMedium.copy(fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace)
        else -> MaterialTheme.typography.bodyMedium
    }
    // "danger" is drawn like "error" and "success" like "accent"; any other tone uses the normal
    // onSurface colour.
    val color = when (node.tone) {
        "muted" -> MaterialTheme.colorScheme.onSurfaceVariant
        "error", "danger" -> MaterialTheme.colorScheme.error
        "accent", "success" -> MaterialTheme.colorScheme.primary
        else -> MaterialTheme.colorScheme.onSurface
    }
    // Only selectable text is wrapped so the user can select and copy it.
    if (node.selectable) SelectionContainer { Text(node.text, style = style, color = color) }
    else Text(node.text, style = style, color = color)
}

/** Sends the field's text to the module's `onChange` handler, once per distinct value. */
internal fun inputViewDeliver(holder: InputHolder, node: InputNode, env: NodeEnv) {
    // Example: the field holds "ab" and "ab" was already delivered; this call returns early, even
    // if the user typed "abc" and deleted back to "ab" in between.
    val text = holder.field.text
    if (text == holder.lastDelivered) return
    holder.lastDelivered = text
    // The delivery time is stored on the holder together with the delivered text.
    holder.lastSentAt = System.currentTimeMillis()
    // lastDelivered is updated even when the node has no onChange, so the value counts as
    // delivered although nothing is sent.
    node.onChange?.let { env.dispatch(it, listOf(text)) }
}

@Composable
private fun InputView(node: InputNode, env: NodeEnv) {
    // Keyed on node.id: a node with a new id starts over from its rendered value, or from empty
    // text; the same id keeps the user's text across renders.
    val holder = remember(node.id) { InputHolder(node.value ?: "") }
    val scope = rememberCoroutineScope()
    // A value the module renders anew replaces the text, unless the user's own edit is still on its way.
    if (holder.seenRevision != env.revision) {
        holder.seenRevision = env.revision
        val value = node.value
        // A null value never replaces the text, and neither does any value while a delivery job is
        // stored in pending.
        if (value != null && value != holder.lastRenderedValue && holder.pending == null && value != holder.field.text) {
            holder.field = TextFieldValue(value, TextRange(value.length))
        }
        // Recorded even when the value is not applied, so the same value will not overwrite the
        // field on a later revision.
        holder.lastRenderedValue = value
    }
    // An edit that would exceed maxLength is dropped whole and the field keeps its old text; a
    // paste that is too long is rejected entirely.
    OutlinedTextField(
        value = holder.field,
        onValueChange = { next ->
            if (next.text.length > node.maxLength) return@OutlinedTextField
            val changed = next.text != holder.field.text
            holder.field = next
            if (changed && node.onChange != null) {
                // Each text change cancels the previously scheduled delivery, so only the text
                // left after a pause of INPUT_DEBOUNCE_MS is scheduled to reach onChange; cursor
                // or selection changes schedule nothing.
                holder.pending?.cancel()
                holder.pending = scope.launch(block = InputViewDelayedDeliver(INPUT_DEBOUNCE_MS, holder, node, env))
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !node.disabled,
        label = { Text(node.label) },
        placeholder = node.placeholder?.let { { Text(it) } },
        singleLine = !node.multiline,
        visualTransformation = if (node.secret) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(imeAction = if (node.multiline) ImeAction.Default else ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = {
            holder.pending?.cancel()
            holder.pending = null
            InputViewDeliver2(holder, node, env)()
            node.onSubmit?.let { env.dispatch(it, listOf(holder.field.text)) }
        }),
    )
}

/** Typing pauses this long before the text goes to the module. */
private const val INPUT_DEBOUNCE_MS = 300L

/**
 * The button shows the label of the option matching node.value, or the raw value when no option
 * matches; choosing the already selected option sends nothing.
 */
@Composable
private fun SelectView(node: SelectNode, env: NodeEnv) {
    var open by remember { mutableStateOf(false) }
    Column {
        Text(node.label, style = MaterialTheme.typography.labelMedium)
        Box {
            OutlinedButton(onClick = { open = true }, enabled = !node.disabled) {
                Text(node.options.firstOrNull { it.value == node.value }?.label ?: node.value)
            }
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                node.options.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(option.label) },
                        onClick = {
                            open = false
                            if (option.value != node.value) env.dispatch(node.onChange, listOf(option.value))
                        },
                    )
                }
            }
        }
    }
}

/**
 * The switch only mirrors node.checked: a toggle is sent to the module, and the switch changes
 * position once the module renders a new checked value.
 */
@Composable
private fun SwitchView(node: SwitchNode, env: NodeEnv) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(node.label, modifier = Modifier.weight(1f))
        Switch(
            checked = node.checked,
            onCheckedChange = { env.dispatch(node.onChange, listOf(it)) },
            enabled = !node.disabled,
        )
    }
}

@Composable
private fun ImageView(node: ImageNode, env: NodeEnv) {
    // Keyed on src and file, so a changed source is loaded again; null means the image is not
    // loaded yet or could not be loaded.
    val bitmap by produceState<ImageBitmap?>(null, node.src, node.file) { value = env.loadImage(node) }
    // Width and height are applied only when given, each taken as dp.
    val size = Modifier
        .let { m -> node.width?.let { m.width(it.dp) } ?: m }
        .let { m -> node.height?.let { m.height(it.dp) } ?: m }
    // While there is no bitmap, an empty box keeps space in the layout.
    bitmap?.let {
        Image(
            it,
            contentDescription = node.alt,
            modifier = size,
            contentScale = if (node.cover) ContentScale.Crop else ContentScale.Fit,
        )
    } ?: Box(size.size(48.dp))
}

@Composable
private fun ProgressView(node: ProgressNode) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        node.label?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        val value = node.value
        // A null value gives an indeterminate bar; otherwise the value is passed as the progress,
        // which the indicator reads as a fraction from 0 to 1.
        if (value != null) LinearProgressIndicator(progress = { value.toFloat() }, modifier = Modifier.fillMaxWidth())
        else LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
}
