package com.allavel.launcher.features.instancetools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.SectionTitle
import com.allavel.launcher.ui.components.TextFieldDialog
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.delay

/**
 * Per-instance notes. Saves shortly after the user stops typing.
 */
@Composable
fun InstanceNotesSection(context: FeatureContext, instance: Instance) {
  val instances = context.services.instances
  // Keyed on instance.id, so switching instance reloads the field from that instance's notes,
  // while recompositions of the same instance keep what was typed.
  var text by remember(instance.id) { mutableStateOf(instance.notes) }
  // Tracks the latest text so the dispose handler always saves the newest value.
  val latestText by rememberUpdatedState(text)
  // Keyed on text, so each keystroke cancels the pending delay and restarts it; only an edit
  // followed by a 600 ms pause reaches setNotes.
  LaunchedEffect(instance.id, text) {
    // Skips the write when nothing differs from the stored notes, including on first composition.
    if (text == instance.notes) return@LaunchedEffect
    delay(600) // debounce: wait until the user pauses typing
    instances.setNotes(instance.id, text)
  }
  // Also flush on navigate-away, in case the user leaves mid-debounce: the
  // pending save is committed the moment this composition is torn down.
  DisposableEffect(instance.id) {
    onDispose {
      // Read at dispose time, so a debounce cancelled by leaving still saves the newest text.
      val pending = latestText
      if (pending != instance.notes) instances.setNotes(instance.id, pending)
    }
  }
  Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    SectionTitle(InstanceToolsStrings.notes())
    // An assistive technology reads a bare multi-line text field as just
    // "multi line edit text" with no indication of which field it is.
    // Give it an explicit label.
    val notesLabel = InstanceToolsStrings.notes()
    OutlinedTextField(
      value = text,
      onValueChange = { text = it },
      modifier = Modifier.fillMaxWidth().semantics { contentDescription = notesLabel },
      placeholder = {},
      supportingText = { Text("${text.length}") },
      maxLines = 12,
      minLines = 3,
    )
  }
}

@Composable
fun SaveTemplateDialog(context: FeatureContext, instance: Instance, onDismiss: () -> Unit) {
  val services = context.services
  TextFieldDialog(
    title = InstanceToolsStrings.saveAsTemplate(),
    label = InstanceToolsStrings.templateName(),
    initial = instance.name,
    confirm = CommonStrings.save(),
    onConfirm = remember(services, instance) { { name -> saveAsTemplate(services, instance, name) } },
    onDismiss = onDismiss,
  )
}
