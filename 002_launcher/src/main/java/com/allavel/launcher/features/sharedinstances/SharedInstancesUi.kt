/*
 * Composes the shared-instance dialogs shown over the whole shell and the panels inside them.
 * SharedInstancesDialogs watches three nullable flows (a pending join code, a pending instance id
 * to share, and a version-guard request) and shows one dialog for each that is set. Closing the
 * join or share dialog writes null back to its flow, while the guard dialog answers its request
 * instead. SharedInstanceDialog picks a panel from the sign-in state and the instance's link:
 * setup when unlinked, OwnerPanel for the owner role, MemberPanel otherwise. Joining, publishing,
 * syncing and rollback run as tasks in services.tasks; the smaller calls run in the composition's
 * scope and put failures into a local error state shown as a banner.
 */
package com.allavel.launcher.features.sharedinstances

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.auth.allavel.AllavelAuthState
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.tasks.TaskAction
import com.allavel.launcher.core.tasks.TaskDone
import com.allavel.launcher.features.friends.FriendSort
import com.allavel.launcher.features.friends.FriendsLogic
import com.allavel.launcher.features.friends.FriendsService
import com.allavel.launcher.features.packauthor.PackAuthorStrings
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.i18n.Tr
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.components.CheckRow
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.components.Formatters
import com.allavel.launcher.ui.components.LinearProgressIndicator
import com.allavel.launcher.ui.components.RadioRow
import com.allavel.launcher.ui.components.SectionTitle
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.launch

/**
 * The shell-wide shared-instance dialogs: the join preview for a pending code, the share /
 * manage dialog for a pending instance, and the join guard's question. Composing them also
 * attaches live sync to the shell, which starts its periodic member sync and owner auto-publish.
 */
@Composable
internal fun SharedInstancesDialogs(context: FeatureContext) {
    // These dialogs are driven by state in services.sharedInstances and services.liveSync rather
    // than by arguments, so any screen can raise them by setting a flow.
    val services = context.services
    val shared = services.sharedInstances
    val live = services.liveSync
    // Keyed on Unit, so attach runs once each time these dialogs enter the composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { live.attach(context.shell) }

    val join by shared.pendingJoin.collectAsState()
    // Dismissing writes null to pendingJoin, and the next composition drops the dialog.
    join?.let { code -> JoinSharedDialog(context, code) { shared.pendingJoin.value = null } }

    val share by shared.pendingShare.collectAsState()
    val instances by services.instances.state.collectAsState()
    share?.let { id ->
        // An instance deleted in the meantime just drops the request.
        val instance = instances.instances.firstOrNull { it.id == id }
        // Clearing the flow during composition causes one more recomposition in which no share
        // dialog is drawn.
        if (instance == null) shared.pendingShare.value = null
        else SharedInstanceDialog(context, instance) { shared.pendingShare.value = null }
    }

    val guard by live.guardRequest.collectAsState()
    // The guard dialog stays while guardRequest holds a request; the dialog itself only completes
    // that request's answer.
    guard?.let { GuardDialog(it) }
}

/** Asks a member whose pack version differs from the server's what to do before joining. */
@Composable
private fun GuardDialog(request: GuardRequest) {
    // Every way out completes request.answer: dismissing and the cancel button give CANCEL, the
    // confirm button gives UPDATE, and the join-anyway button gives JOIN. The body picks the ahead
    // or behind message from request.guard and fills it with the current, server and required
    // versions.
    AlertDialog(
        onDismissRequest = { request.answer.complete(GuardChoice.CANCEL) },
        title = ComposableSingletonsSharedInstancesUi.guardTitleText,
        text = {
            val tr = if (request.guard == VersionGuard.AHEAD) LiveSyncStrings.guardAhead else LiveSyncStrings.guardBehind
            Text(tr(request.current, request.server, request.required))
        },
        confirmButton = {
            Button(onClick = { request.answer.complete(GuardChoice.UPDATE) }) { Text(LiveSyncStrings.updateAndJoin()) }
        },
        dismissButton = {
            Row {
                // Joining anyway completes the answer without updating first.
                TextButton(
                    onClick = { request.answer.complete(GuardChoice.JOIN) },
                    content = ComposableSingletonsSharedInstancesUi.joinAnywayTextButtonContent,
                )
                // Cancel gives the same answer as dismissing the dialog.
                TextButton(
                    onClick = { request.answer.complete(GuardChoice.CANCEL) },
                    content = ComposableSingletonsSharedInstancesUi.cancelTextButtonContent5,
                )
            }
        },
    )
}

/** The join preview for a share code: what the shared instance holds, then "Join and install". */
@Composable
private fun JoinSharedDialog(context: FeatureContext, code: String, onDismiss: () -> Unit) {
    // Shows a sign-in prompt, a loading bar, an error or the preview details; the confirm button
    // works only with a successful preview.
    val services = context.services
    val shared = services.sharedInstances
    val auth by services.allavel.state.collectAsState()
    // Re-read on each composition, so signing in while the dialog is open switches it from the
    // prompt to the preview.
    val signedIn = auth is AllavelAuthState.SignedIn
    // The preview is fetched once signed in; a failure is shown instead of the details.
    val preview by produceState<Result<SharedPreview>?>(null, code, signedIn) {
        // Keyed on code and signedIn, so signing in starts the fetch; runCatching turns a thrown
        // error into a failed Result that the body shows as a banner.
        value = if (signedIn) runCatching { shared.preview(code) } else null
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(SharedInstancesStrings.joinTitle()) },
        text = {
            Column(
                modifier = Modifier.widthIn(min = 380.dp, max = 540.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // return@Column ends the column body after the sign-in prompt, so the preview
                // states below are never reached while signed out.
                if (!signedIn) {
                    SignInToShare(context)
                    return@Column
                }
                // Copied into a local so the checks below can smart-cast it; the delegated
                // property can't be.
                val p = preview
                when {
                    // Null after signing in means the fetch is still running.
                    p == null -> {
                        Text(SharedInstancesStrings.reading())
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                    // isFailure guarantees exceptionOrNull is non-null, so the !! can't fail here.
                    p.isFailure -> ErrorBanner(p.exceptionOrNull()!!.toUiText().text())
                    else -> {
                        // The preview splits into the summary (name, owner) and the version whose
                        // manifest lists the files.
                        val (summary, version) = p.getOrThrow()
                        val manifest = version.manifest
                        // A blank name falls back to the share code.
                        Text(summary.name.ifBlank { code }, style = MaterialTheme.typography.titleMedium)
                        if (summary.owner.name.isNotBlank()) Text(SharedInstancesStrings.sharedBy(summary.owner.name))
                        Text("${SharedInstancesStrings.minecraft()}: ${manifest.minecraft}")
                        Text("${SharedInstancesStrings.loader()}: ${SharedRules.gameLabel(manifest)}")
                        Text("${SharedInstancesStrings.modsCount()}: ${version.modCount}")
                        Text("${SharedInstancesStrings.filesCount()}: ${manifest.files.size}")
                        // The download size is the sum of all manifest file sizes, e.g. files of
                        // 1000 and 2000 bytes give 3000 bytes before formatting.
                        Text("${SharedInstancesStrings.downloadSize()}: ${Formatters.bytes(manifest.files.sumOf { it.size })}")
                        Text(
                            SharedInstancesStrings.joinNote(),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        },
        confirmButton = {
            val p = preview?.getOrNull()
            Button(
                enabled = p != null,
                onClick = {
                    if (p != null) {
                        // The join runs as a background task, so the dialog closes right away and
                        // the work goes on without it.
                        startJoin(context, code, p)
                        onDismiss()
                    }
                },
            ) { Text(SharedInstancesStrings.joinInstall()) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletonsSharedInstancesUi.cancelTextButtonContent)
        },
    )
}

/** Joins [code] as a background task; the finished task opens the new instance. */
private fun startJoin(context: FeatureContext, code: String, preview: SharedPreview) {
    // The task is keyed by the share code and grouped with the other shared-instance tasks.
    val services = context.services
    services.tasks.launch(
        key = "shared-join:$code",
        group = "shared-instances",
        title = UiText.of(SharedInstancesStrings.joining),
    ) { progress ->
        val instance = services.sharedInstances.join(code, preview) { f ->
            progress.report(f, UiText.of(SharedInstancesStrings.joining))
        }
        // On success the task reports the synced version and offers an action that opens the new
        // instance by its id.
        TaskDone(
            UiText.of(SharedInstancesStrings.synced, preview.version.version),
            TaskAction.OpenInstance(instance.id, UiText.of(SharedInstancesStrings.open)),
        )
    }
}

@Composable
private fun SignInToShare(context: FeatureContext) {
    // Prompt and sign-in button shown in place of the join and share views whenever the user is
    // signed out.
    Text(SharedInstancesStrings.signInToShare())
    // Disabled while the shell reports a sign-in in progress, so a second one can't be started
    // from here.
    Button(
        onClick = { context.shell.signInAllavel() },
        enabled = !context.shell.allavelSignInInProgress,
        content = ComposableSingletonsSharedInstancesUi.signInAllavelButtonContent,
    )
}

/**
 * Sharing for one instance: the share setup while it is not linked, the owner's management once
 * it is shared, and the member's view of a joined instance.
 */
@Composable
private fun SharedInstanceDialog(context: FeatureContext, instance: Instance, onDismiss: () -> Unit) {
    val services = context.services
    val shared = services.sharedInstances
    val auth by services.allavel.state.collectAsState()
    val links by shared.links.collectAsState()
    // No link for this instance id means it isn't shared yet, which selects the setup view and the
    // share title.
    val link = links.links.firstOrNull { it.instanceId == instance.id }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(if (link == null) SharedInstancesStrings.shareTitle() else SharedInstancesStrings.sharedTitle())
        },
        text = {
            Column(
                modifier = Modifier.widthIn(min = 420.dp, max = 620.dp).heightIn(max = 640.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The sign-in check comes first, so the link and its role only matter once signed
                // in; any role other than OWNER gets the member panel.
                when {
                    auth !is AllavelAuthState.SignedIn -> SignInToShare(context)
                    link == null -> ShareSetup(context, instance)
                    link.role == SharedRole.OWNER -> OwnerPanel(context, instance, link, onDismiss)
                    else -> MemberPanel(context, instance, link, onDismiss)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletonsSharedInstancesUi.closeTextButtonContent)
        },
    )
}

/** The share setup: who can join, what to share, and the optional folders. */
@Composable
private fun ShareSetup(context: FeatureContext, instance: Instance) {
    // Sharing starts from here once the user is signed in and the instance has no link yet.
    val services = context.services
    val shared = services.sharedInstances
    // Form state lives in this composition, so it starts over each time the setup view is shown;
    // access starts as "link" and all friends as ticked.
    val access = remember { mutableStateOf("link") }
    val allFriends = remember { mutableStateOf(true) }
    val friends = remember { mutableStateListOf<String>() }
    // Category ticks start from the default categories; the share button stays disabled while none
    // is ticked.
    val categories = remember { mutableStateListOf<String>().apply { addAll(SharedRules.DEFAULT_CATEGORIES) } }
    val folders = remember { mutableStateListOf<String>() }
    val error = remember { mutableStateOf<UiText?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Optional folders are read per instance id; a failure gives an empty list, which hides that
    // section.
    val optional by produceState(emptyList<String>(), instance.id) {
        value = runCatching { shared.optionalFolders(instance.id) }.getOrDefault(emptyList())
    }

    Text(SharedInstancesStrings.shareBody(), style = MaterialTheme.typography.bodySmall)
    SectionTitle(SharedInstancesStrings.whoCanJoin())
    // Each access choice is an id with a label and a description; the radio rows compare the id
    // with access.value.
    listOf(
        Triple("link", SharedInstancesStrings.accessLink, SharedInstancesStrings.accessLinkBody),
        Triple("friends", SharedInstancesStrings.accessFriends, SharedInstancesStrings.accessFriendsBody),
        Triple("public", SharedInstancesStrings.accessPublic, SharedInstancesStrings.accessPublicBody),
    ).forEach { (id, label, body) ->
        RadioRow(selected = access.value == id, label = label(), value = body(), onSelected = { access.value = id })
    }
    // The friend picker appears only for friends-only access and only when "all friends" is
    // unticked.
    if (access.value == "friends") {
        CheckRow(checked = allFriends.value, label = SharedInstancesStrings.allFriends(), onChange = { allFriends.value = it })
        if (!allFriends.value) FriendPicks(context, friends)
    }

    SectionTitle(SharedInstancesStrings.whatToShare())
    // Every known category gets a row; ticking adds it to and unticking removes it from the
    // category list.
    SharedRules.CATEGORIES.forEach { cat ->
        CheckRow(
            checked = cat in categories,
            label = categoryLabel(cat)(),
            onChange = { on -> if (on) categories += cat else categories -= cat },
        )
    }
    // The folder list is drawn only when the instance has optional folders; ticked folders collect
    // in folders.
    if (optional.isNotEmpty()) {
        SectionTitle(SharedInstancesStrings.optionalFoldersTitle())
        Text(SharedInstancesStrings.optionalFoldersWarning(), style = MaterialTheme.typography.bodySmall)
        optional.forEach { folder ->
            CheckRow(
                checked = folder in folders,
                label = "$folder/",
                onChange = { on -> if (on) folders += folder else folders -= folder },
            )
        }
    }
    Text(
        SharedInstancesStrings.neverShared(),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // Errors and the busy bar come from the submit below, which writes into these state holders.
    error.value?.let { ErrorBanner(it.text()) }
    if (busy.value) {
        Text(SharedInstancesStrings.sharing())
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
    // busy and error are reset before the work starts, and the button stays disabled while busy is
    // set.
    Button(
        enabled = !busy.value && categories.isNotEmpty(),
        onClick = {
            busy.value = true
            error.value = null
            // The app's scope: the dialog swaps to the owner panel as soon as the link is saved,
            // and the first publish must outlive this setup view.
            services.scope.launch {
                // The state holders themselves are passed in so submitShareSetup can write the
                // error and clear busy when it finishes.
                submitShareSetup(services, instance, friends, folders, access, allFriends, categories, error, busy)
            }
        },
    ) { Text(SharedInstancesStrings.share()) }
}

/** The signed-in user's Allavel friends, each a row to tick into [picked] for a friends-only share. */
@Composable
private fun FriendPicks(context: FeatureContext, picked: MutableList<String>) {
    // Remembered per services instance, so recompositions reuse the same friends service.
    val friends = remember(context.services) { FriendsService.of(context.services) }
    val state by friends.state.collectAsState()
    var loading by remember { mutableStateOf(true) }
    // Refreshes once per entry into the composition; loading clears after refresh returns.
    LaunchedEffect(Unit) {
        friends.refresh()
        loading = false
    }
    val overview = state.overview
    // Loading text only while nothing has loaded yet; with no overview after loading the error is
    // shown if there is one, and an empty friend list gets its own note.
    when {
        loading && overview == null -> Text(SharedInstancesStrings.loadingFriends())
        overview == null -> state.error?.let { ErrorBanner(it.text()) }
        overview.friends.isEmpty() -> Text(SharedInstancesStrings.noFriends())
    }
    // Friends are sorted by name with no text filter; picked holds the ticked user ids, which the
    // caller reads when saving.
    FriendsLogic.arrange(overview?.friends.orEmpty(), "", FriendSort.NAME).forEach { f ->
        CheckRow(
            checked = f.userId in picked,
            label = FriendsLogic.displayName(f),
            onChange = { on -> if (on) picked += f.userId else picked -= f.userId },
        )
    }
}

/**
 * Any category without its own label, including one added later to SharedRules, shows the generic
 * "other" label.
 */
private fun categoryLabel(cat: String): Tr = when (cat) {
    SharedRules.MODS -> SharedInstancesStrings.catMods
    SharedRules.RESOURCE_PACKS -> SharedInstancesStrings.catResourcePacks
    SharedRules.SHADER_PACKS -> SharedInstancesStrings.catShaderPacks
    SharedRules.CONFIG -> SharedInstancesStrings.catConfig
    SharedRules.OPTIONS -> SharedInstancesStrings.catOptions
    SharedRules.SERVERS -> SharedInstancesStrings.catServers
    else -> SharedInstancesStrings.catOther
}

/** The owner's view: publish, access, name, members, history, analytics, live sync, stop sharing. */
@Composable
private fun OwnerPanel(context: FeatureContext, instance: Instance, link: SharedLink, onDismiss: () -> Unit) {
    // The owner panel is drawn only for links whose role is OWNER; it runs its calls in this
    // composition's scope or as tasks.
    val services = context.services
    val shared = services.sharedInstances
    val scope = rememberCoroutineScope()
    val statuses by shared.status.collectAsState()
    // The status is used only when it is the Owner kind; otherwise owner and summary are null and
    // the fields below fall back to defaults.
    val owner = statuses[instance.id] as? SharedStatus.Owner
    val summary = owner?.summary
    val error = remember { mutableStateOf<UiText?>(null) }
    // A counter whose bump re-runs refreshOwner and reloads members and history, since all three
    // are keyed on it.
    val refresh = remember { mutableStateOf(0) }
    // Both beta flags are read once here and gate the beta publish option, promotion and the
    // analytics section.
    val betaChannel = rememberBeta(BetaFeature.SHARED_BETA_CHANNEL)
    val analyticsOn = rememberBeta(BetaFeature.PACK_ANALYTICS)
    // Errors from refreshOwner go to the panel's error banner instead of ending the effect.
    LaunchedEffect(instance.id, refresh.value) {
        runCatching { shared.refreshOwner(instance.id) }.onFailure { error.value = it.toUiText() }
    }

    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The copied link is built from the share code and the summary's URL when one is known.
        OutlinedButton(onClick = { copyShareLink(services, SharedRules.webUrl(link.code, summary?.url)) }) {
            Text(SharedInstancesStrings.copyLinkMenu())
        }
        Text(link.code, modifier = Modifier.align(Alignment.CenterVertically), style = MaterialTheme.typography.labelLarge)
    }

    // Publishing.
    val diff = owner?.unpublished
    // With unpublished changes the panel shows how many files were added, removed and updated;
    // otherwise it shows the published version, if any.
    if (diff != null) {
        Text(SharedInstancesStrings.unpublished(diff.added.size, diff.removed.size, diff.updated.size))
    } else {
        link.current?.let { Text(SharedInstancesStrings.allPublished(it.version)) }
    }
    var changelog by remember { mutableStateOf("") }
    var beta by remember { mutableStateOf(false) }
    // The changelog is cut to 2000 characters as it is typed.
    OutlinedTextField(
        value = changelog,
        onValueChange = { changelog = it.take(2000) },
        modifier = Modifier.fillMaxWidth(),
        label = ComposableSingletonsSharedInstancesUi.changelogLabelText,
    )
    if (betaChannel) CheckRow(checked = beta, label = PackAuthorStrings.publishBeta(), onChange = { beta = it })
    // Text and the beta flag are captured before changelog is cleared, so the task publishes what
    // was typed. Beta publishing applies only while the beta channel feature is on. After
    // publishing, the task bumps refresh so the panel reloads.
    Button(
        onClick = {
            val text = changelog
            val asBeta = beta && betaChannel
            services.tasks.launch(
                key = "shared-publish:${instance.id}",
                group = "shared-instances",
                title = UiText.of(SharedInstancesStrings.publishing),
            ) {
                val v = shared.publish(instance.id, text, beta = asBeta)
                refresh.value = refresh.value + 1
                TaskDone(UiText.of(SharedInstancesStrings.published, v.version))
            }
            changelog = ""
        },
        content = ComposableSingletonsSharedInstancesUi.publishUpdateButtonContent,
    )

    // Access.
    SectionTitle(SharedInstancesStrings.access())
    // Keyed on the summary's values, so the form resets when server data arrives or changes; until
    // then access is "link" and all friends is off.
    val access = remember(summary?.access) { mutableStateOf(summary?.access ?: "link") }
    val allFriends = remember(summary?.allFriends) { mutableStateOf(summary?.allFriends ?: false) }
    // The friend list starts from the ids stored on the server.
    val friends = remember(summary?.friendIds) { mutableStateListOf<String>().apply { addAll(summary?.friendIds.orEmpty()) } }
    listOf(
        "link" to SharedInstancesStrings.accessLink,
        "friends" to SharedInstancesStrings.accessFriends,
        "public" to SharedInstancesStrings.accessPublic,
    ).forEach { (id, label) ->
        RadioRow(selected = access.value == id, label = label(), onSelected = { access.value = id })
    }
    if (access.value == "friends") {
        CheckRow(checked = allFriends.value, label = SharedInstancesStrings.allFriends(), onChange = { allFriends.value = it })
        if (!allFriends.value) FriendPicks(context, friends)
    }
    // Saving sends the current access choice, the all-friends flag and the picked ids; failures
    // land in the error banner.
    OutlinedButton(
        onClick = { scope.launch { saveAccess(shared, instance, friends, access, allFriends, services, error) } },
        content = ComposableSingletonsSharedInstancesUi.saveAccessOutlinedButtonContent,
    )

    // Name.
    val name = remember(summary?.name) { mutableStateOf(summary?.name ?: instance.name) }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = name.value,
            onValueChange = { name.value = it.take(64) },
            modifier = Modifier.weight(1f),
            label = ComposableSingletonsSharedInstancesUi.nameText,
            singleLine = true,
        )
        // Renaming is disabled for a blank name.
        OutlinedButton(
            onClick = { scope.launch { renameInstance(shared, instance, name, error) } },
            enabled = name.value.isNotBlank(),
            content = ComposableSingletonsSharedInstancesUi.renameOutlinedButtonContent,
        )
    }

    // Members.
    SectionTitle(SharedInstancesStrings.members())
    // Null while loading shows nothing; a failure sets the error and yields an empty list, so "no
    // members" shows beside the error banner.
    val members by produceState<List<SharedMember>?>(null, instance.id, refresh.value) {
        value = runCatching { shared.members(instance.id).items }.getOrElse { error.value = it.toUiText(); emptyList() }
    }
    members?.let { list ->
        if (list.isEmpty()) Text(SharedInstancesStrings.noMembers())
        list.forEach { member ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Members without a name are shown by user id.
                Text(member.name.ifBlank { member.userId }, modifier = Modifier.weight(1f))
                // Removing a member runs in the panel's scope and is also handed refresh so the
                // member list can be reloaded.
                TextButton(
                    onClick = { scope.launch { removeMemberFromInstance(shared, instance, member, error, refresh) } },
                    content = ComposableSingletonsSharedInstancesUi.removeTextButtonContent,
                )
            }
        }
    }

    // History.
    SectionTitle(SharedInstancesStrings.history())
    // Also keyed on the current published version, so a new publish reloads the history; a failure
    // leaves the list empty without an error.
    val history by produceState<List<SharedVersionSummary>>(emptyList(), instance.id, refresh.value, link.current?.version) {
        value = runCatching { shared.history(instance.id) }.getOrDefault(emptyList())
    }
    history.forEach { v ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Each line is the version, then a beta chip for beta versions, then the changelog
            // when it isn't blank.
            Text(
                SharedInstancesStrings.versionLine(v.version) +
                    (if (v.channel == "beta") " · ${PackAuthorStrings.betaChip()}" else "") +
                    v.changelog.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty(),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
            )
            // Only beta versions can be promoted, and only while the beta channel feature is on;
            // promotion bumps refresh when it is done.
            if (betaChannel && v.channel == "beta") {
                TextButton(onClick = {
                    scope.launch { promoteVersion(services, instance, v) { refresh.value = refresh.value + 1 } }
                }) { Text(PackAuthorStrings.promote()) }
            }
        }
    }

    // Analytics.
    if (analyticsOn) {
        SectionTitle(PackAuthorStrings.analyticsButton())
        // Keyed on the instance id alone, so analytics load once per panel and ignore refresh
        // bumps; a failure shows no stats.
        val stats by produceState<SharedAnalytics?>(null, instance.id) {
            value = runCatching { shared.analytics(instance.id) }.getOrNull()
        }
        stats?.let { a ->
            Text(PackAuthorStrings.window(a.since, a.until), style = MaterialTheme.typography.bodySmall)
            Text(PackAuthorStrings.membersLine(a.members, a.betaTesters))
            Text(PackAuthorStrings.installs(a.installsTotal))
            // Active-player counts appear only when both the 7-day and 30-day values are present.
            if (a.players7d != null && a.players30d != null) Text(PackAuthorStrings.activePlayers(a.players7d, a.players30d))
            if (a.versions.isEmpty()) Text(PackAuthorStrings.noPlayData(a.minGroup))
            // The crash rate is scaled to a percent with one decimal, e.g. 0.034 gives "3.4%".
            a.versions.forEach { v ->
                Text(
                    SharedInstancesStrings.versionLine(v.version) + ": " +
                        PackAuthorStrings.versionRow(v.sessions, v.crashes, "%.1f%%".format(v.counts.crashRate * 100), v.players),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            val rating = a.rating
            // The rating line needs both a count and an average; otherwise the no-ratings text is
            // shown.
            if (rating.count != null && rating.average != null) {
                Text(PackAuthorStrings.ratingLine("%.1f".format(rating.average), rating.count))
            } else {
                Text(PackAuthorStrings.noRatings())
            }
        }
    }

    // The live-sync controls get the summary as well, which may still be null.
    OwnerLiveSection(context, instance, link, summary, onDismiss)

    error.value?.let { ErrorBanner(it.text()) }
    // Stopping sharing runs in the panel's scope and is handed onDismiss along with the error
    // state.
    OutlinedButton(
        onClick = { scope.launch { revokeInstance(shared, instance, services, onDismiss, error) } },
        content = ComposableSingletonsSharedInstancesUi.stopSharingOutlinedButtonContent,
    )
}

/** The member's view: status, update, roll back, beta, rating, live sync and leave. */
@Composable
private fun MemberPanel(context: FeatureContext, instance: Instance, link: SharedLink, onDismiss: () -> Unit) {
    // Drawn for any link whose role isn't OWNER; it reads the member's status from the same status
    // map as the owner panel.
    val services = context.services
    val shared = services.sharedInstances
    val scope = rememberCoroutineScope()
    val statuses by shared.status.collectAsState()
    // May be null until a status for this instance exists, which shows only the progress bar
    // below.
    val status = statuses[instance.id]
    val error = remember { mutableStateOf<UiText?>(null) }
    val membership = remember { mutableStateOf<SharedMembership?>(null) }
    val betaChannel = rememberBeta(BetaFeature.SHARED_BETA_CHANNEL)
    // The membership check runs first; the membership itself is loaded only while the link hasn't
    // ended, and a failure leaves it null.
    LaunchedEffect(instance.id) {
        checkMembership(shared, instance, error)
        if (link.ended == null) membership.value = runCatching { shared.membership(instance.id) }.getOrNull()
    }

    // Up-to-date, update, ended and failed states each have their own view; anything else,
    // including no status yet, shows a progress bar.
    when (status) {
        is SharedStatus.UpToDate -> Text(SharedInstancesStrings.upToDate(status.version))
        is SharedStatus.UpdateAvailable -> {
            // The update line names the latest version, followed by its changelog when one is
            // given.
            Text(SharedInstancesStrings.updateAvailable(status.latest.version))
            if (status.latest.changelog.isNotBlank()) Text(status.latest.changelog, style = MaterialTheme.typography.bodySmall)
            Text(
                "${SharedInstancesStrings.added()}: ${status.diff.added.size} · " +
                    "${SharedInstancesStrings.removed()}: ${status.diff.removed.size} · " +
                    "${SharedInstancesStrings.updated()}: ${status.diff.updated.size}",
                style = MaterialTheme.typography.bodySmall,
            )
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One button per sync mode, each starting a task keyed by the instance id. The
                // task reviews the latest manifest first and then syncs with the status captured
                // when the button was drawn.
                listOf(
                    SharedRules.SyncMode.KEEP_EXTRAS to SharedInstancesStrings.keepExtras,
                    SharedRules.SyncMode.MATCH_EXACTLY to SharedInstancesStrings.matchExactly,
                ).forEach { (mode, label) ->
                    OutlinedButton(onClick = {
                        services.tasks.launch(
                            key = "shared-sync:${instance.id}",
                            group = "shared-instances",
                            title = UiText.of(SharedInstancesStrings.syncing),
                        ) { progress ->
                            val reviewed = shared.review(instance.id, status.latest.manifest)
                            syncSharedInstance(progress, shared, instance, mode, status, reviewed)
                        }
                    }) { Text("${SharedInstancesStrings.sync()}: ${label()}") }
                }
            }
        }
        is SharedStatus.Ended -> Text(
            if (status.why == SharedEnd.REVOKED) SharedInstancesStrings.noLongerShared() else SharedInstancesStrings.noAccess(),
        )
        is SharedStatus.Failed -> ErrorBanner(status.text.text())
        else -> LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    // The check button re-runs the membership check on demand, using the same function as the
    // initial load.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(
            onClick = { scope.launch { checkMembership(shared, instance, error) } },
            content = ComposableSingletonsSharedInstancesUi.checkNowOutlinedButtonContent,
        )
        // Rollback is offered only when the link records a previous version, and the button names
        // that version.
        link.previous?.let { back ->
            OutlinedButton(onClick = {
                services.tasks.launch(
                    key = "shared-rollback:${instance.id}",
                    group = "shared-instances",
                    title = UiText.of(SharedInstancesStrings.rollback, back.version),
                ) { progress -> rollbackMember(shared, instance, progress) }
            }) { Text(SharedInstancesStrings.rollback(back.version)) }
        }
    }

    // An ended link hides the beta opt-in, the rating and the live-sync section, leaving only
    // status, actions and leave.
    if (link.ended == null) {
        if (betaChannel) {
            // Until the membership loads the tick falls back to the link's own beta flag.
            CheckRow(
                checked = membership.value?.betaTester ?: link.beta,
                label = PackAuthorStrings.getBetas(),
                onChange = { on -> scope.launch { updateBetaTester(shared, instance, on, membership, error) } },
            )
            Text(PackAuthorStrings.getBetasHint(), style = MaterialTheme.typography.bodySmall)
        }
        // Rating: one to five stars; the chosen star again clears it.
        SectionTitle(PackAuthorStrings.ratingTitle())
        // A star is filled when the rating is at least its number; e.g. with rating 3, stars 1 to
        // 3 are filled, clicking star 3 clears the rating and clicking star 4 sets it to 4.
        Row {
            (1..5).forEach { n ->
                val on = (membership.value?.rating ?: 0) >= n
                TextButton(onClick = {
                    scope.launch {
                        if (membership.value?.rating == n) clearRating(shared, instance, membership, error)
                        else rateInstance(shared, instance, n, membership, error)
                    }
                }) { Text(if (on) "★" else "☆") }
            }
        }
        // Live sync for members is drawn only while the link is active.
        MemberLiveSection(context, instance, link)
    }

    error.value?.let { ErrorBanner(it.text()) }
    // Leaving runs in the panel's scope and is handed onDismiss along with the error state.
    OutlinedButton(
        onClick = { scope.launch { leaveMember(shared, instance, services, onDismiss, error) } },
        content = ComposableSingletonsSharedInstancesUi.leaveOutlinedButtonContent,
    )
}
