/*
 * Draws the shell's account control: a trigger that shows the current account's avatar and name,
 * and a dropdown for switching between Microsoft and offline accounts, adding accounts and
 * handling the Allavel account. The Microsoft account, Allavel and settings state all come from
 * flows collected as Compose state, so any change to them redraws the widget. Menu and dialog
 * visibility are local remembered flags. Each clickable menu item closes the menu before it calls
 * a service setter or a shell action. When sign-in goes through the official launcher, local
 * account data is ignored and a fixed launcher entry is shown instead.
 */
package com.allavel.launcher.ui.shell

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ManageAccounts
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.UnfoldMore
import androidx.compose.material.icons.outlined.VideogameAsset
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.allavel.launcher.auth.allavel.AllavelAuthState
import com.allavel.launcher.auth.microsoft.MicrosoftAccount
import com.allavel.launcher.auth.microsoft.OfflineAccount
import com.allavel.launcher.auth.microsoft.OfflineAccountStrings
import com.allavel.launcher.auth.microsoft.OfflineAccounts
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.SignInMethod
import com.allavel.launcher.features.accounts.OfficialLauncherUiStrings
import com.allavel.launcher.features.accounts.OfflineAccountDialog
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.features.settings.SettingsFeature
import com.allavel.launcher.features.settings.SettingsLinks
import com.allavel.launcher.features.settings.open
import com.allavel.launcher.features.skins.SkinsFeature
import com.allavel.launcher.i18n.AccountStrings
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.AvatarWithRing
import com.allavel.launcher.ui.components.DropdownMenu
import com.allavel.launcher.ui.components.PlayerHead
import com.allavel.launcher.ui.components.Tooltip
import com.allavel.launcher.ui.theme.extended

/** Account area widget: avatar/name trigger with an account switcher menu and launcher account items. */
@Composable
fun AccountArea(context: FeatureContext, iconOnly: Boolean, modifier: Modifier = Modifier) {
    val services = context.services
    // collectAsState starts from the flow's current value and recomposes on every later emission,
    // so the trigger and menu always reflect the latest account list.
    val accounts by services.microsoft.state.collectAsState()
    val allavel by services.allavel.state.collectAsState()
    val settings by services.settings.state.collectAsState()
    // This flag gates everything below: when it is true, both active and offline become null, so
    // the avatar gets a null id and skin, and the Microsoft and offline sections are not composed.
    val viaLauncher = settings.signInMethod == SignInMethod.MINECRAFT_LAUNCHER
    // The active Microsoft account falls back to the first listed one when activeMicrosoftId
    // matches none. For example, with the list [A, B], an id of B gives B, an unknown or null id
    // gives A, and an empty list gives null.
    val active = if (viaLauncher) null else accounts.microsoft.find { it.id == accounts.activeMicrosoftId } ?: accounts.microsoft.firstOrNull()
    // An active offline account takes precedence over the Microsoft one everywhere below: name,
    // avatar, subtitle and check marks.
    val offline = if (viaLauncher) null else accounts.activeOffline
    // Computed from the whole account state. It decides both the subtitle under each offline row
    // and whether the add-offline item is enabled.
    val offlineAllowed = OfflineAccounts.canUse(accounts)
    // Remembered only while this composable stays in composition; leaving and re-entering it
    // starts with the menu closed.
    var menuOpen by remember { mutableStateOf(false) }
    // Set by the add-offline menu item and cleared only by the dialog's dismiss callback.
    var addOffline by remember { mutableStateOf(false) }
    // One interaction source is given to both the Surface and the avatar, so both observe the same
    // press and hover interactions.
    val interaction = remember { MutableInteractionSource() }
    // Composed outside the Box, so the dialog does not depend on the menu being open; it stays up
    // until its callback resets the flag.
    if (addOffline) OfflineAccountDialog(services, { addOffline = false })
    // Name precedence is launcher title, then offline name, then active Microsoft name, then the
    // not-signed-in text. For example, with offline "Steve" active and Microsoft "Alex" present,
    // the name shown is "Steve".
    val accountName = if (viaLauncher) OfficialLauncherUiStrings.accountTitle() else offline?.name ?: active?.name ?: AccountStrings.notSignedIn()
    Box(modifier, contentAlignment = Alignment.TopStart) {
        // Kept as a lambda so icon-only mode can wrap it in a Tooltip, while the full mode calls
        // it directly.
        val trigger: @Composable () -> Unit = {
            Surface(
                onClick = { menuOpen = true },
                shape = if (iconOnly) CircleShape else MaterialTheme.shapes.medium,
                color = if (iconOnly) MaterialTheme.colorScheme.surface.copy(alpha = 0f) else MaterialTheme.colorScheme.surfaceContainer,
                interactionSource = interaction,
            ) {
                if (iconOnly) {
                    // The id prefers the offline account. The skin URL is dropped whenever an
                    // offline account is active, so a Microsoft skin never appears on an offline
                    // identity.
                    AvatarWithRing(offline?.id ?: active?.id, if (offline != null) null else active?.skinUrl, 40.dp, Modifier.padding(4.dp), interaction)
                } else {
                    Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        AvatarWithRing(offline?.id ?: active?.id, if (offline != null) null else active?.skinUrl, 40.dp, interactionSource = interaction)
                        Spacer(Modifier.width(10.dp))
                        // weight(1f) gives the text the remaining row width. This keeps the
                        // UnfoldMore icon at the end and lets long names ellipsize instead of
                        // pushing it out.
                        Column(Modifier.weight(1f)) {
                            Text(accountName, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
                            Text(
                                when {
                                    viaLauncher -> OfficialLauncherUiStrings.accountSubtitle()
                                    offline != null -> OfflineAccountStrings.offlineAccount()
                                    active != null -> AccountStrings.microsoftAccount()
                                    else -> AccountStrings.signInToPlay()
                                },
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 1,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        Icon(Icons.Outlined.UnfoldMore, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
        // The tooltip appears only in icon-only mode, where the name is not otherwise visible.
        if (iconOnly) Tooltip(accountName, trigger) else trigger()

        // The menu is placed inside the same Box as the trigger, aligned top-start, and is at
        // least 260dp wide.
        DropdownMenu(menuOpen, { menuOpen = false }, modifier = Modifier.widthIn(min = 260.dp)) {
            if (viaLauncher) {
                MenuHeader(OfficialLauncherUiStrings.accountTitle())
                // The item is disabled and has empty text, so it only shows the game icon under
                // the launcher header.
                DropdownMenuItem(
                    text = {},
                    leadingIcon = { Icon(Icons.Outlined.VideogameAsset, null) },
                    enabled = false,
                    onClick = {},
                )
            } else {
                MenuHeader(AccountStrings.microsoftAccount())
                // The check mark appears only when no offline account is active and the id matches
                // active. This includes the fallback first account when activeMicrosoftId matched
                // nothing.
                accounts.microsoft.forEach { account ->
                    DropdownMenuItem(
                        text = { Text(account.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                        leadingIcon = { PlayerHead(account.skinUrl, 24.dp) },
                        trailingIcon = {
                            if (offline == null && account.id == active?.id) {
                                Icon(Icons.Outlined.Check, null, tint = MaterialTheme.extended.accent)
                            }
                        },
                        onClick = { services.microsoft.setActive(account.id); menuOpen = false },
                    )
                }
                // The offline header is skipped when there are no offline accounts, so no empty
                // section is shown.
                if (accounts.offline.isNotEmpty()) MenuHeader(OfflineAccountStrings.offline())
                // Offline rows are listed whether or not offlineAllowed is true; that flag only
                // switches their subtitle to the inactive text.
                accounts.offline.forEach { account ->
                    DropdownMenuItem(
                        text = { Column { Text(account.name, maxLines = 1, overflow = TextOverflow.Ellipsis); Text(if (offlineAllowed) OfflineAccountStrings.offlineAccount() else OfflineAccountStrings.inactive(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) } },
                        leadingIcon = { Icon(Icons.Outlined.VideogameAsset, null) },
                        trailingIcon = { if (offline?.id == account.id) Icon(Icons.Outlined.Check, null, tint = MaterialTheme.extended.accent) },
                        onClick = { services.microsoft.setActiveOffline(account.id); menuOpen = false },
                    )
                }
                // Skins is offered only with a Microsoft account active, no offline account
                // active, and the SKINS beta enabled. Because && short-circuits, rememberBeta is
                // called only when the first two hold. The open call passes both active.id and
                // activeMicrosoftId, which differ when the fallback picked the first account.
                if (offline == null && active != null && rememberBeta(BetaFeature.SKINS)) {
                    DropdownMenuItem(
                        text = { Text(SkinsFeature.title()) }, leadingIcon = { Icon(SkinsFeature.icon, null) },
                        onClick = { menuOpen = false; SkinsFeature.open(context.navigator, active.id, accounts.activeMicrosoftId) },
                    )
                }
                // Adding a Microsoft account is handed off to the shell's sign-in flow; this
                // widget sees the result only through the collected account state.
                DropdownMenuItem(text = { Text(AccountStrings.addMicrosoftAccount()) }, leadingIcon = { Icon(Icons.Outlined.PersonAdd, null) },
                    onClick = { menuOpen = false; context.shell.openMicrosoftSignIn() })
                // Disabled when offline accounts are not allowed, and then it shows the needsOwner
                // note as a second line, capped at 300dp wide.
                DropdownMenuItem(
                    text = { Column(Modifier.widthIn(max = 300.dp)) { Text(OfflineAccountStrings.add()); if (!offlineAllowed) Text(OfflineAccountStrings.needsOwner(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) } },
                    leadingIcon = { Icon(Icons.Outlined.VideogameAsset, null) }, enabled = offlineAllowed,
                    onClick = { menuOpen = false; addOffline = true },
                )
            }
            // The Allavel section is shown in both sign-in modes.
            HorizontalDivider(Modifier.padding(vertical = 4.dp))
            MenuHeader(AccountStrings.allavelAccount())
            // A signed-in user is shown as a disabled row labelled with name, else email, else
            // userId.
            when (val state = allavel) {
                is AllavelAuthState.SignedIn -> DropdownMenuItem(
                    text = { Column { Text(state.user.name ?: state.user.email ?: state.user.userId, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The email second line appears only when an email is present; it can
                        // duplicate the first line when name is null.
                        state.user.email?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) } } },
                    leadingIcon = { Icon(Icons.Outlined.AccountCircle, null) }, enabled = false, onClick = {},
                )
                // While an Allavel sign-in is running, the state is still SignedOut, so the row
                // turns into a cancel action instead of starting a second sign-in.
                AllavelAuthState.SignedOut -> if (context.shell.allavelSignInInProgress) {
                    DropdownMenuItem(text = { Text(AccountStrings.cancelAllavelSignIn()) }, leadingIcon = { Icon(Icons.Outlined.Close, null) },
                        onClick = { menuOpen = false; context.shell.cancelAllavelSignIn() })
                } else {
                    // Shown only when no Allavel sign-in is in progress, so a second sign-in
                    // cannot be started from here.
                    DropdownMenuItem(text = { Text(AccountStrings.signInAllavel()) }, leadingIcon = { Icon(Icons.Outlined.AccountCircle, null) },
                        onClick = { menuOpen = false; context.shell.signInAllavel() })
                }
            }
            HorizontalDivider(Modifier.padding(vertical = 4.dp))
            // Opens settings directly at the accounts link.
            DropdownMenuItem(text = { Text(AccountStrings.manageAccounts()) }, leadingIcon = { Icon(Icons.Outlined.ManageAccounts, null) },
                onClick = { menuOpen = false; SettingsFeature.open(context.navigator, SettingsLinks.ACCOUNTS) })
            // Sign-out concerns only the Allavel account, not the Microsoft or offline accounts
            // listed above.
            if (allavel is AllavelAuthState.SignedIn) {
                HorizontalDivider(Modifier.padding(vertical = 4.dp))
                DropdownMenuItem(text = { Text(AccountStrings.signOut()) }, leadingIcon = { Icon(Icons.AutoMirrored.Outlined.Logout, null) },
                    colors = MenuDefaults.itemColors(textColor = MaterialTheme.colorScheme.error, leadingIconColor = MaterialTheme.colorScheme.error),
                    onClick = { menuOpen = false; context.shell.signOutAllavel() })
            }
        }
    }
}

/**
 * Kotlin's uppercase() is locale-invariant, so headers are uppercased the same way regardless of
 * the device locale.
 */
@Composable
private fun MenuHeader(text: String) = Text(text.uppercase(), Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
