/*
 * Registers the library as a shell navigation feature and, through ShellEffects, turns incoming
 * launch traffic into play or navigation actions. Deep-link URIs on the launch route go to the
 * gate's decide, which leads to nothing, an unknown-instance error, or raising the window. The
 * gate's prompt flow drives a confirmation dialog whose buttons both call answered. Launch
 * requests are resolved to an instance id and played, and task actions push an instance
 * destination. Each effect is keyed on Unit, so it starts once when ShellEffects enters
 * composition and ends when it leaves.
 */
package com.allavel.launcher.features.library

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ViewModule
import androidx.compose.material.icons.outlined.ViewModule
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.vector.ImageVector
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.features.modtools.ModToolsEffects
import com.allavel.launcher.features.modwatch.ModWatchEffects
import com.allavel.launcher.i18n.Tr
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.ui.shell.Feature
import com.allavel.launcher.ui.shell.FeatureContext
import com.allavel.launcher.core.tasks.TaskAction
import kotlinx.coroutines.launch

/**
 * Library — main navigation screen. Also hosts the shell-wide effects for
 * launch links, launch requests and task actions.
 */
public object LibraryFeature : Feature {
    override val id: String = "library"
    override val order: Int = 10
    override val title: Tr = LibraryStrings.title
    /**
     * The outlined icon is used when the tab is not selected; selectedIcon supplies the filled
     * variant.
     */
    override val icon: ImageVector = Icons.Outlined.ViewModule
    override val selectedIcon: ImageVector = Icons.Filled.ViewModule

    @Composable
    override fun Content(context: FeatureContext) {
        LibraryScreen(context)
    }

    @Composable
    override fun ShellEffects(context: FeatureContext) {
        // Deep links on the "launch" route are checked by the launch gate
        // before anything happens.
        val scope = rememberCoroutineScope()
        // The same launch-link service supplies both the gate used for deep links and the
        // launchRequests flow collected below.
        val links = context.services.launchLinks
        val gate = links.gate
        DisposableEffect(Unit) {
            // The handler runs outside composition, so the suspending decide call is launched in
            // the remembered scope, which is cancelled when ShellEffects leaves composition.
            context.services.deepLinks.register("launch") { uri ->
                scope.launch {
                    // For Confirm this block only raises the window; within this file, a confirmed
                    // deep link is played only from the dialog below, which reads gate.prompt.
                    when (gate.decide(uri)) {
                        LaunchLinkGate.Decision.Ignored -> Unit
                        LaunchLinkGate.Decision.Unknown ->
                            context.services.notifier
                                .error(UiText.of(ShortcutStrings.unknownInstance))
                        is LaunchLinkGate.Decision.Confirm -> {
                            bringWindowToFront()
                        }
                    }
                }
            }
            // Unregistering on dispose keeps a handler tied to a cancelled scope from staying
            // registered for the launch route.
            onDispose { context.services.deepLinks.unregister("launch") }
        }
        // Launch requests by instance id or by name: play the matching instance.
        LaunchedEffect(Unit) {
            links.launchRequests.collect { req ->
                when (req) {
                    is LaunchArgs.Request.LaunchByName -> {
                        // Name launches are refused unless the COMMAND_LINE beta feature is on in
                        // the current settings; return@collect skips only this request, and
                        // collection continues with the next one.
                        if (!context.services.settings.current.isEnabled(BetaFeature.COMMAND_LINE)) {
                            context.services.notifier.error(UiText.of(CommandLineStrings.betaOff))
                            return@collect
                        }
                        // The instance list is read as a snapshot at the moment the request
                        // arrives.
                        val instances = context.services.instances.state.value.instances
                        // Ambiguous carries a count that goes into the error message together with
                        // the requested name.
                        when (val m = InstanceNames.resolve(instances, req.name)) {
                            is InstanceNames.Match.Found ->
                                context.shell.play(m.instanceId)
                            InstanceNames.Match.None ->
                                context.services.notifier.error(
                                    UiText.of(CommandLineStrings.noSuchName, req.name),
                                )
                            is InstanceNames.Match.Ambiguous ->
                                context.services.notifier.error(
                                    UiText.of(CommandLineStrings.ambiguousName, m.count, req.name),
                                )
                        }
                    }
                    else -> {
                        // A request that is neither LaunchByName nor Launch gives a null id and so
                        // the unknown-instance error, as does an id the instance store does not
                        // return.
                        val id = (req as? LaunchArgs.Request.Launch)?.instanceId
                        if (id != null && context.services.instances.get(id) != null) {
                            context.shell.play(id)
                        } else {
                            context.services.notifier.error(UiText.of(ShortcutStrings.unknownInstance))
                        }
                    }
                }
            }
        }
        // Dialog that confirms a launch held back by the gate.
        val prompt by gate.prompt.collectAsState()
        // A null prompt shows nothing; key(id) gives each prompted id its own composition state,
        // so a new id does not reuse the previous dialog's state.
        prompt?.let { id ->
            key(id) {
                val instance = context.services.instances.get(id)
                // The raw id is used as the label when the instance is not found.
                LaunchConfirmDialog(
                    instance?.name ?: id,
                    {
                        gate.answered()
                        // The instance is looked up again on confirm because the earlier lookup
                        // only fed the label; answered is called on both confirm and dismiss.
                        if (context.services.instances.get(id) != null) context.shell.play(id)
                    },
                    { gate.answered() },
                )
            }
        }
        // Mod tool and mod watch effects are hosted here as well, so they share the lifetime of
        // these shell effects.
        ModToolsEffects(context)
        ModWatchEffects(context)
        // Click-to-open from the tasks panel: a task asks to navigate to its
        // instance. Bridge the intent into Library navigation.
        LaunchedEffect(Unit) {
            // Collection starts once when ShellEffects enters composition and is cancelled when it
            // leaves.
            context.services.tasks.actions.collect { action ->
                when (action) {
                    is TaskAction.OpenInstance ->
                        context.navigator.push(
                            InstanceDestination(action.instanceId),
                        )
                }
            }
        }
    }
}
