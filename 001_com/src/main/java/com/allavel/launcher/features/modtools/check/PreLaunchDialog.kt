/*
 * Shows the pre-launch check for one instance as a Compose dialog: a card for each problem in the
 * PendingCheck, with text from describe and one button for each of its fixes. Install-dependency
 * fixes first look up a DependencyOffer through offerFor, and their button waits until that lookup
 * ends. Tapping any fix other than a Modrinth search stores it in a shared working state and
 * starts applyFixAndRefresh in a coroutine, then a background identify of the instance. While
 * working is non-null, every fix and footer button is disabled and outside dismissal is ignored.
 * An empty problem list switches to a success icon and title with a Play button.
 */
package com.allavel.launcher.features.modtools.check

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.content.ModPlatform
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.modtools.modTools
import com.allavel.launcher.features.modtools.ModToolsStrings
import com.allavel.launcher.features.safety.MalwareStrings
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.components.CircularProgressIndicator
import com.allavel.launcher.ui.theme.extended

import kotlinx.coroutines.launch

/** Human label for a mod platform. */
private fun ModPlatform.label(): String = when (this) {
    // The when has no else branch, so adding a ModPlatform value won't compile until it gets a
    // label here; these names are fixed literals rather than ModToolsStrings lookups.
    ModPlatform.FABRIC -> "Fabric"
    ModPlatform.QUILT -> "Quilt"
    ModPlatform.FORGE -> "Forge"
    ModPlatform.NEOFORGE -> "NeoForge"
}

/**
 * The pre-launch checklist: every problem, what it means, and the one-tap fixes.
 * "Launch anyway" stays available while problems are listed.
 *
 * [onSearch] is called with the mod id of a fix that searches Modrinth;
 * [offerFor] resolves where a missing dependency can be installed.
 */
@Composable
fun PreLaunchDialog(
    services: AppServices,
    check: PendingCheck,
    instance: Instance,
    onSearch: (modId: String) -> Unit = {},
    offerFor: suspend (ModFix.InstallDependency) -> DependencyOffer? = { fix ->
        services.modTools.preLaunch.offer(instance, fix)
    },
) {
    // The same preLaunch service backs the default offerFor, the fix coroutine and every footer
    // action, so they all act on one pending check.
    val svc = services.modTools.preLaunch
    val scope = rememberCoroutineScope()
    // The MutableState object itself is kept because applyFixAndRefresh takes it and can reset it
    // from the coroutine, while `working` is the delegated view read during composition; null
    // means no fix is running.
    val workingState = remember { mutableStateOf<ModFix?>(null) }
    var working by workingState
    val problems = check.problems

    // Back and outside taps do nothing while a fix runs, so the dialog can't be dismissed mid-fix;
    // the Cancel button is disabled for the same reason.
    AlertDialog(
        onDismissRequest = { if (working == null) svc.dismiss() },
        icon = {
            Icon(
                if (problems.isEmpty()) Icons.Outlined.CheckCircle else Icons.Outlined.WarningAmber,
                contentDescription = null,
            )
        },
        title = {
            Text(
                text = if (problems.isEmpty()) {
                    // After a refresh that leaves no problems, the same dialog stays open and
                    // switches to this all-fixed title instead of closing.
                    ModToolsStrings.checkAllFixed()
                } else {
                    ModToolsStrings.checkTitle(instance.name)
                },
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .widthIn(min = 360.dp, max = 560.dp)
                    .heightIn(max = 480.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // With no problems the column stays empty, so the dialog holds only the success
                // icon, title and Play button.
                if (problems.isNotEmpty()) {
                    Text(
                        text = ModToolsStrings.checkIntro(),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                for (problem in problems) {
                    Surface(
                        shape = MaterialTheme.shapes.medium,
                        color = MaterialTheme.colorScheme.surfaceContainerHigh,
                    ) {
                        Column(
                            modifier = Modifier.padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // describe returns a headline and body pair for every ModProblem
                            // subtype; JavaTooOld adds a no-fix note to its body when it has no
                            // fixes.
                            val (title, body) = describe(problem, instance)
                            Text(title, style = MaterialTheme.typography.titleSmall)
                            Text(
                                body,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            // FlowRow wraps the fix buttons onto more rows when they don't fit in
                            // the dialog's 360–560 dp width.
                            FlowRow(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                // A problem with an empty fixes list gets no buttons, only its
                                // text.
                                for (fix in problem.fixes) {
                                    // offer is non-null only for an InstallDependency whose lookup
                                    // returned a value; it then replaces the generic fix label at
                                    // the button.
                                    val offer = if (fix is ModFix.InstallDependency) {
                                        // produceState is keyed on fix, so a different fix
                                        // restarts the lookup. Its null start value means the
                                        // lookup is still running, and runCatching turns a thrown
                                        // exception into a failed Result rather than crashing the
                                        // composition.
                                        val state by produceState<Result<DependencyOffer?>?>(null, fix) {
                                            value = runCatching { offerFor(fix) }
                                        }
                                        val current = state
                                        if (current == null) {
                                            // Still resolving: a disabled placeholder button.
                                            FilledTonalButton(onClick = {}, enabled = false) {
                                                CircularProgressIndicator(
                                                    modifier = Modifier.size(14.dp),
                                                    strokeWidth = 2.dp,
                                                )
                                            }
                                            // Skips to the next fix so only the spinner
                                            // placeholder is drawn; once the lookup sets state,
                                            // recomposition takes the code below.
                                            continue
                                        }
                                        current.getOrNull() ?: continue // failed or empty lookup: no button
                                    } else {
                                        null
                                    }
                                    FilledTonalButton(
                                        onClick = {
                                            if (fix is ModFix.SearchModrinth) {
                                                // Search fixes are handed to the caller and never
                                                // set working, so they don't block the other
                                                // buttons.
                                                onSearch(fix.modId)
                                            } else {
                                                // working is set before the coroutine starts, so the
                                                // next recomposition disables every button and a
                                                // second fix can't start while this one runs.
                                                working = fix
                                                scope.launch {
                                                    // Shows the re-checked problems and clears the
                                                    // busy state however the fix ends.
                                                    applyFixAndRefresh(svc, instance, fix, services, workingState)
                                                    // This runs only after applyFixAndRefresh returns,
                                                    // because both calls are sequential in the same
                                                    // coroutine.
                                                    services.content.identifyInBackground(instance.id)
                                                }
                                            }
                                        },
                                        enabled = working == null,
                                    ) {
                                        // The check uses equality, so the spinner appears on the
                                        // button whose fix equals the running one, while all the
                                        // others stay disabled.
                                        if (working == fix) {
                                            CircularProgressIndicator(
                                                modifier = Modifier.size(14.dp),
                                                strokeWidth = 2.dp,
                                            )
                                            Spacer(Modifier.width(8.dp))
                                        }
                                        // A resolved offer's source-naming label wins; otherwise
                                        // fixLabel gives the generic text, e.g. for an
                                        // InstallDependency this only happens when offerFor isn't
                                        // reached.
                                        Text(offer?.let { offerLabel(it) } ?: fixLabel(fix))
                                    }
                                }
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            if (problems.isEmpty()) {
                // Filled with the theme's accent colors.
                Button(
                    onClick = { svc.launchAnyway() },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.extended.accent,
                        contentColor = MaterialTheme.extended.onAccent,
                    ),
                ) {
                    // Play calls the same launchAnyway as the problem path, since nothing is left
                    // to override.
                    Text(ModToolsStrings.play())
                }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // skipInstance gets the check's own instanceId rather than instance.id, so the
                    // skip applies to the instance the pending check was made for.
                    TextButton(
                        onClick = { svc.skipInstance(check.instanceId) },
                        enabled = working == null,
                    ) { Text(ModToolsStrings.dontCheck()) }
                    TextButton(
                        onClick = { svc.launchAnyway() },
                        enabled = working == null,
                    ) { Text(ModToolsStrings.launchAnyway()) }
                }
            }
        },
        dismissButton = {
            TextButton(onClick = { svc.dismiss() }, enabled = working == null) {
                // Cancel shows in both states, calls dismiss like outside taps, and is disabled
                // while a fix runs.
                Text(CommonStrings.cancel())
            }
        },
    )
}

/** What an install-dependency fix button says, naming who the file comes from. */
@Composable
private fun offerLabel(o: DependencyOffer): String {
    // Only MODRINTH is checked, so every other provider value is labelled CurseForge.
    val source = if (o.provider == ContentProvider.MODRINTH) "Modrinth" else "CurseForge"
    // A null author picks the shorter string that names only the title and source.
    return if (o.author != null) {
        ModToolsStrings.fixInstallFrom(o.title, o.author, source)
    } else {
        ModToolsStrings.fixInstallFromNoAuthor(o.title, source)
    }
}

/** Button label for a fix. */
@Composable
private fun fixLabel(fix: ModFix): String = when (fix) {
    is ModFix.Disable -> ModToolsStrings.fixDisable(fix.label)
    is ModFix.InstallDependency -> ModToolsStrings.fixInstall(fix.modId)
    is ModFix.SearchModrinth -> ModToolsStrings.fixSearch(fix.modId)
    is ModFix.UseJava -> ModToolsStrings.fixJava(fix.major)
    is ModFix.Quarantine -> MalwareStrings.FixQuarantine(fix.label)
}

/** The headline and body text for one problem. */
@Composable
private fun describe(p: ModProblem, instance: Instance): Pair<String, String> = when (p) {
    is ModProblem.MissingDependency -> ModToolsStrings.missingDependency(p.dependencyId) to
        ModToolsStrings.missingDependencyBody(p.requiredBy.joinToString(), p.range)
    is ModProblem.WrongLoader -> ModToolsStrings.wrongLoader(p.mod, instance.loader.displayName) to
        ModToolsStrings.wrongLoaderBody(p.fileName, p.platforms.joinToString { it.label() })
    is ModProblem.WrongMinecraft -> ModToolsStrings.wrongMinecraft(p.mod) to
        ModToolsStrings.wrongMinecraftBody(p.mod, p.range, instance.minecraftVersion)
    is ModProblem.Duplicate -> ModToolsStrings.duplicate(p.modId) to
        ModToolsStrings.duplicateBody(p.keep, p.others.joinToString())
    is ModProblem.Incompatible -> ModToolsStrings.incompatible(p.mod, p.other) to
        ModToolsStrings.incompatibleBody(p.mod, p.other, p.range)
    is ModProblem.JavaTooOld -> ModToolsStrings.javaTooOld(p.current) to
        ModToolsStrings.javaTooOldBody(
            p.requiredBy ?: ModToolsStrings.javaTooOldMinecraft(),
            p.required,
        ) + if (p.fixes.isEmpty()) " " + ModToolsStrings.javaNoFix(p.required) else ""
    is ModProblem.SuspiciousJar -> MalwareStrings.title(p.findings)(p.mod) to
        (p.findings.map { it.rule }.distinct().map { MalwareStrings.rule(it)() } +
            p.fileName +
            MalwareStrings.SuspiciousHint())
            .joinToString(" ")
    is ModProblem.InfectedSystem -> MalwareStrings.InfectedTitle() to
        MalwareStrings.InfectedBody(p.paths.joinToString())
}
