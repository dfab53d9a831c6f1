package com.allavel.launcher.features.instancetools

import androidx.compose.runtime.Composable
import com.allavel.launcher.ui.shell.FeatureContext

// Renames a template from the template management dialog.
private fun manageTemplatesDialogRename(templates: InstanceTemplates, template: InstanceTemplate, it: String) {
    // The entered text goes in unchanged; the template is picked out by its id.
    templates.rename(template.id, it)
}

// Re-invokes the template management dialog when its scope recomposes.
@Composable
private fun manageTemplatesDialogRecompose(context: FeatureContext, onDismiss: () -> Unit) {
    // Context and dismiss callback pass through untouched.
    ManageTemplatesDialog(context, onDismiss)
}
