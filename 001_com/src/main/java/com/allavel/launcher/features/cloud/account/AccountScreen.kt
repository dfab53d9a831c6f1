/*
 * Builds the cloud account page: a notification list, a referral card with code claiming, two
 * account toggles, and API key creation and revocation, plus a polled unread count for use
 * elsewhere. AccountScreen creates one AccountViewModel bound to the composition's coroutine
 * scope, starts loadAll once, and renders each section from that section's state through LoadView,
 * which also gets that section's reload callback. User actions go through runAction, and three
 * pieces of local or view-model state (the new key, the revoke target and the pending link) open
 * dialogs that are composed after the page body. NewKeyForm keeps its own input state and passes
 * name, scopes and expiry back to the screen.
 */
package com.allavel.launcher.features.cloud.account

import com.allavel.launcher.i18n.invoke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.CardGiftcard
import androidx.compose.material.icons.outlined.CheckCircleOutline
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.ManageAccounts
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Badge
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.features.cloud.CloudAccountStrings
import com.allavel.launcher.features.cloud.CloudStrings
import com.allavel.launcher.features.cloud.CloudSupportStrings
import com.allavel.launcher.features.cloud.api.AccountApi
import com.allavel.launcher.features.cloud.api.ApiKey
import com.allavel.launcher.features.cloud.billing.usd
import com.allavel.launcher.features.cloud.support.CloudSupportDestination
import com.allavel.launcher.features.cloud.support.SafeMarkdown
import com.allavel.launcher.features.cloud.ui.AutoRefresh
import com.allavel.launcher.features.cloud.ui.CopyRow
import com.allavel.launcher.features.cloud.ui.Hint
import com.allavel.launcher.features.cloud.ui.LoadView
import com.allavel.launcher.features.cloud.ui.SecretOnceDialog
import com.allavel.launcher.features.cloud.ui.formatDate
import com.allavel.launcher.features.cloud.ui.rememberActionRunner
import com.allavel.launcher.features.hosting.HostingPage
import com.allavel.launcher.features.hosting.local.HostingCard
import com.allavel.launcher.features.hosting.local.SwitchRow
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.ui.components.AccentButton
import com.allavel.launcher.ui.components.ConfirmDialog
import com.allavel.launcher.ui.components.ScreenHeader
import com.allavel.launcher.ui.components.Selector
import com.allavel.launcher.ui.components.TooltipIconButton
import com.allavel.launcher.ui.icons.AllavelIcons
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.launch

/**
 * "Account" host page — notifications, referrals, account settings, API keys.
 */
@Composable
fun AccountScreen(context: FeatureContext) {
    val services = context.services
    val scope = rememberCoroutineScope()
    // Remembered once; data is loaded explicitly by the effect below.
    val vm = remember { AccountViewModel(services.hosting.manage.account, scope) }
    // Keyed on vm, which is remembered, so recompositions do not reload; a fresh load happens only
    // when a new vm is created.
    LaunchedEffect(vm) { vm.loadAll() }
    val notifications by vm.notifications.state.collectAsState()
    val referral by vm.referral.state.collectAsState()
    val settings by vm.settings.state.collectAsState()
    val keys by vm.keys.state.collectAsState()
    // newKey is separate from the four loading states; while it is non-null, the one-time secret
    // dialog at the end of this function is shown.
    val newKey by vm.newKey.collectAsState()
    // Holds the key waiting for revoke confirmation; null means the confirm dialog is hidden.
    var revokeTarget by remember { mutableStateOf<ApiKey?>(null) }
    // Links from notification cards are confirmed before they are opened.
    var pendingLink by remember { mutableStateOf<String?>(null) }
    val runAction = rememberActionRunner(services.notifier)
    // Passed to each CopyRow as its callback, so every copy shows the same generic notice.
    val copied = { services.notifier.info(UiText.of(CommonStrings.copied)) }

    HostingPage(context) {
        ScreenHeader(
            CloudAccountStrings.account(),
            subtitle = CloudAccountStrings.accountSubtitle(),
            navigator = context.navigator,
            actions = {
                TooltipIconButton(Icons.Outlined.Refresh, CloudStrings.refresh()) {
                    // The refresh button reuses loadAll, so all four sections reload together,
                    // exactly as on first display.
                    scope.launch { vm.loadAll() }
                }
            },
        )

        // --- Notifications --------------------------------------------------
        HostingCard(CloudAccountStrings.notifications(), Icons.Outlined.Notifications, trailing = {
            notifications.valueOrNull?.takeIf { it.unread > 0 }?.let { n ->
                Badge { Text(CloudAccountStrings.unread(n.unread)) }
                // This trailing content exists only once notifications have loaded with unread
                // above zero; while loading, on error or at zero the card header shows neither
                // badge nor button.
                Spacer(Modifier.width(8.dp))
                TextButton(onClick = { runAction { vm.markAllRead() } }) { Text(CloudAccountStrings.markAllRead()) }
            }
        }) {
            LoadView(notifications, { vm.notifications.reload() }) { n ->
                if (n.items.isEmpty()) Hint(CloudAccountStrings.noNotifications())
                // At most the first 30 items are drawn. An empty list shows the hint and the loop
                // draws nothing.
                n.items.take(30).forEach { item ->
                    Row(verticalAlignment = Alignment.Top) {
                        // Decorative status dot (no content description): unread is a filled
                        // circle in the primary colour, read is a check outline in the outline
                        // colour.
                        Icon(
                            if (item.unread) Icons.Outlined.Circle else Icons.Outlined.CheckCircleOutline,
                            null,
                            Modifier.size(12.dp).padding(top = 4.dp),
                            tint = if (item.unread) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.outline,
                        )
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text(item.title, style = MaterialTheme.typography.bodyLarge)
                            // Server-delivered bodies render as markdown.
                            if (item.body.isNotBlank()) {
                                SafeMarkdown(item.body)
                            }
                            // Nulls are dropped before joining, so category "billing" with no
                            // timestamp gives just "billing", and both null give an empty hint.
                            Hint(listOfNotNull(item.category, item.timestamp?.let { formatDate(it) }).joinToString(" · "))
                        }
                        // The tooltip falls back to the raw URL when there is no label.
                        item.actionUrl?.let { url ->
                            TooltipIconButton(Icons.AutoMirrored.Outlined.OpenInNew, item.actionLabel ?: url) {
                                // Clicking only stores the URL; the confirm dialog at the end
                                // opens it.
                                pendingLink = url
                            }
                        }
                        // Per-item mark-read is offered only on unread items.
                        if (item.unread) {
                            TextButton(onClick = { runAction { vm.markRead(item) } }) { Text(CloudAccountStrings.markRead()) }
                        }
                    }
                }
            }
        }

        // --- Referrals ------------------------------------------------------
        HostingCard(CloudAccountStrings.referrals(), Icons.Outlined.CardGiftcard) {
            // The body runs only with loaded referral data; missing discount or reward percentages
            // are shown as 0.
            LoadView(referral, { vm.referral.reload() }) { r ->
                Hint(CloudAccountStrings.referralHint(r.referredDiscountPercent ?: 0, r.rewardPercent ?: 0))
                CopyRow(CloudAccountStrings.yourCode(), r.code, copied)
                r.shareUrl?.let { CopyRow(CloudAccountStrings.shareLink(), it, copied) }
                Text(CloudAccountStrings.referralStats(r.clicks, r.signups, r.pendingRewards))
                // Both amounts are cents, formatted through usd.
                Text(CloudAccountStrings.earned(r.earnedCents.usd(), r.paidOutCents.usd()))
                r.referredBy?.let { Hint(CloudAccountStrings.referredBy(it)) }
                // The claim form appears only while no referrer is recorded.
                if (r.referredBy == null) {
                    // The entered code is trimmed and capped at 40 characters.
                    var code by remember { mutableStateOf("") }
                    Text(CloudAccountStrings.claimCode(), style = MaterialTheme.typography.titleSmall)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Trimming on every keystroke keeps inner spaces but drops a trailing
                        // space as soon as it is typed.
                        OutlinedTextField(
                            code,
                            { code = it.trim().take(40) },
                            singleLine = true,
                            modifier = Modifier.weight(1f),
                            label = { Text(CloudAccountStrings.referralCode()) },
                        )
                        // The code is copied to c before the field is cleared, so the claim
                        // receives the typed value. Enabled from two characters: "A" is disabled,
                        // "AB" is enabled.
                        FilledTonalButton(
                            onClick = {
                                val c = code
                                code = ""
                                runAction { vm.claim(c) }
                            },
                            enabled = code.length >= 2,
                        ) { Text(CloudAccountStrings.claim()) }
                    }
                }
            }
        }

        // --- Account settings -----------------------------------------------
        HostingCard(CloudAccountStrings.settings(), Icons.Outlined.ManageAccounts) {
            // Each switch's checked value comes from st, not local state, and a toggle is sent to
            // the view model through runAction.
            LoadView(settings, { vm.settings.reload() }) { st ->
                SwitchRow(
                    AllavelIcons.enzica,
                    CloudAccountStrings.aiEnabled(),
                    CloudAccountStrings.aiHint(),
                    st.aiEnabled,
                ) { v -> runAction { vm.setAi(v) } }
                SwitchRow(Icons.Outlined.Email, CloudAccountStrings.marketing(), null, st.marketingOptIn) { v ->
                    runAction { vm.setMarketing(v) }
                }
            }
            // Outside LoadView, so the profile hint shows even while settings load or fail.
            Hint(CloudAccountStrings.profileHint())
        }

        // --- API keys -------------------------------------------------------
        HostingCard(CloudAccountStrings.apiKeys(), Icons.Outlined.Key) {
            Hint(CloudAccountStrings.apiKeysHint())
            // The form sits outside LoadView, so keys can be created while the list is still
            // loading or has failed.
            NewKeyForm { name, scopes, days -> runAction { vm.createKey(name, scopes, days) } }

            LoadView(keys, { vm.keys.reload() }) { list ->
                if (list.isEmpty()) Hint(CloudAccountStrings.noKeys())
                list.forEach { k ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(k.name, style = MaterialTheme.typography.bodyLarge)
                            // A trailing "..." is stripped from the prefix, so "ak_12ab..." is
                            // shown as "ak_12ab".
                            Text(
                                CloudAccountStrings.keyLine(k.prefix.removeSuffix("..."), k.status),
                                style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                            )
                            // Scopes are joined with ", ", then the formatted last-used text is
                            // appended with " · " when lastUsedAt is set.
                            Hint(
                                listOfNotNull(
                                    k.scopes.joinToString(", "),
                                    k.lastUsedAt?.let { formatDate(it) }?.let { CloudAccountStrings.lastUsed(it) },
                                ).joinToString(" · "),
                            )
                        }
                        // Revoke is offered only when status is exactly "active". Clicking only
                        // sets revokeTarget, so nothing is revoked without confirmation.
                        if (k.status == "active") {
                            TextButton(
                                onClick = { revokeTarget = k },
                                colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                            ) { Text(CloudAccountStrings.revoke()) }
                        }
                    }
                }
            }
        }

        // Pushes the support destination onto the same navigator used by the header.
        OutlinedButton(onClick = { context.navigator.push(CloudSupportDestination) }) { Text(CloudAccountStrings.contactSupport()) }

    }

    // The dialogs below are composed outside HostingPage's content, and each one appears only
    // while its state is non-null. The secret dialog is dismissed through the view model, which
    // owns newKey.
    newKey?.let { k ->
        SecretOnceDialog(
            title = CloudAccountStrings.keyCreatedTitle() + " · " + k.key.name,
            secret = k.token,
            onDismiss = { vm.dismissNewKey() },
        )
    }

    revokeTarget?.let { k ->
        ConfirmDialog(
            title = CloudAccountStrings.revokeTitle(k.name),
            message = CloudAccountStrings.revokeBody(),
            confirmLabel = CloudAccountStrings.revoke(),
            destructive = true,
            onConfirm = { runAction { vm.revoke(k) } },
            onDismiss = { revokeTarget = null },
        )
    }

    // A failure to open the URL is caught by runCatching and produces no message.
    pendingLink?.let { url ->
        ConfirmDialog(
            title = CloudSupportStrings.openLinkTitle(),
            message = CloudSupportStrings.openLinkBody(url),
            confirmLabel = CloudSupportStrings.openLink(),
            onConfirm = { runCatching { DesktopIntegration.openUrl(url) } },
            onDismiss = { pendingLink = null },
        )
    }
}

/**
 * Form for a new API key. Name, scope selection and expiry live here, and onCreate receives name,
 * scope list and days, where null means no expiry.
 */
@Composable
private fun NewKeyForm(onCreate: (String, List<String>, Int?) -> Unit) {
    var name by remember { mutableStateOf("") }
    // Starts with DEFAULT_SCOPES in a snapshot state list, so adding or removing a scope
    // recomposes the chips.
    val selected = remember { mutableStateListOf(*AccountApi.DEFAULT_SCOPES.toTypedArray()) }
    // Defaults to 90 days; null is the "never" option.
    var days by remember { mutableStateOf<Int?>(90) }
    val never = CloudAccountStrings.never()
    // The option list below uses the same three numbers, so getValue finds a label for every
    // non-null choice, and null maps to never.
    val dayLabels = listOf(30, 90, 365).associateWith { CloudAccountStrings.days(it) }

    OutlinedTextField(
        value = name,
        onValueChange = { name = it.take(80) },
        label = { Text(CloudAccountStrings.keyName()) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    Text(CloudAccountStrings.scopes(), style = MaterialTheme.typography.labelLarge)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each scope in SCOPES gets a chip that toggles its membership in selected.
        AccountApi.SCOPES.forEach { s ->
            val on = s in selected
            FilterChip(
                selected = on,
                onClick = { if (s in selected) selected.remove(s) else selected.add(s) },
                label = { Text(s) },
            )
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Selector(
            CloudAccountStrings.expires(),
            listOf<Int?>(30, 90, 365, null),
            days,
            { it?.let { d -> dayLabels.getValue(d) } ?: never },
            { days = it },
            Modifier.width(200.dp),
        )
        // toList hands the callback a copy rather than the live state list. Only the name is
        // cleared; scopes and expiry carry over to the next key. Enabled only with a non-blank
        // name and at least one scope.
        AccentButton(
            text = CloudAccountStrings.newKey(),
            onClick = {
                onCreate(name, selected.toList(), days)
                name = ""
            },
            icon = Icons.Outlined.Add,
            enabled = name.isNotBlank() && selected.isNotEmpty(),
        )
    }
}

/** Polls the unread notification count. */
@Composable
fun rememberUnreadCount(context: FeatureContext): Int {
    val api = context.services.hosting.manage.account
    // Starts at 0 until the first successful fetch.
    var unread by remember { mutableStateOf(0) }
    // AutoRefresh is given the account API and a 60 000 ms interval.
    AutoRefresh(api, intervalMs = { 60_000L }) {
        // Failures are swallowed, so the last successful count stays shown.
        runCatching { api.notifications().unread }.onSuccess { unread = it }
    }
    return unread
}
