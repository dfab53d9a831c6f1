package com.allavel.launcher.features.accounts

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.allavel.launcher.i18n.AccountStrings
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.icons.AllavelIcons

/**
 * Shared composable content (icons, titles and button labels) used by the Microsoft sign-in dialog.
 */
object `ComposableSingletons$MicrosoftSignInDialogKt` {

    /** Microsoft logo shown as the dialog icon. */
    internal val `lambda$438914458`: @Composable (() -> Unit) = { Image(imageVector = AllavelIcons.microsoft, contentDescription = null, modifier = Modifier.size(28.dp)) }

    /**
     * Icon before the label, with an 8 dp spacer so the 18 dp icon does not touch the text. The
     * icon has no content description because the label already names the action.
     */
    internal val `lambda$-2058195736`: @Composable (RowScope.() -> Unit) = {
        Icon(imageVector = Icons.AutoMirrored.Outlined.OpenInNew, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(invoke(AccountStrings.msCopyAndOpen))
    }

    /**
     * Same icon-and-label layout as the copy-and-open button, but it only copies the code.
     */
    internal val `lambda$-1928979122`: @Composable (RowScope.() -> Unit) = {
        Icon(imageVector = Icons.Outlined.ContentCopy, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(invoke(AccountStrings.msCopyCode))
    }

    /**
     * This uses the Microsoft logo as an Image rather than a tinted Icon, so the logo keeps its
     * own colours. The gap is 10 dp instead of the 8 dp used by the other icon buttons.
     */
    internal val `lambda$-692633402`: @Composable (RowScope.() -> Unit) = {
        Image(imageVector = AllavelIcons.microsoft, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(10.dp))
        Text(invoke(AccountStrings.msSignInWindow))
    }

    /**
     * The text-only labels take a RowScope receiver so they can be passed straight in as button
     * content.
     */
    internal val `lambda$-1772298620`: @Composable (RowScope.() -> Unit) = { Text(invoke(CommonStrings.cancel)) }

    internal val `lambda$367841856`: @Composable (RowScope.() -> Unit) = { Text(invoke(AccountStrings.msTryAgain)) }

    internal val `lambda$1059945914`: @Composable (RowScope.() -> Unit) = { Text(invoke(CommonStrings.cancel)) }

    internal val `lambda$285352273`: @Composable (RowScope.() -> Unit) = { Text(invoke(AccountStrings.msUseWindow)) }

    internal val `lambda$1623747021`: @Composable (RowScope.() -> Unit) = { Text(invoke(AccountStrings.msUseCode)) }

    internal val `lambda$1679197602`: @Composable (RowScope.() -> Unit) = { Text(invoke(AccountStrings.msTryAgain)) }

    internal val `lambda$-831836499`: @Composable (RowScope.() -> Unit) = { Text(invoke(OfficialLauncherUiStrings.useLauncherInstead)) }

    /** Dialog title. */
    internal val `lambda$-1320445413`: @Composable (() -> Unit) = { Text(invoke(AccountStrings.msTitle)) }

    internal val `lambda$920438916`: @Composable (RowScope.() -> Unit) = { Text(invoke(AccountStrings.msUseCode)) }

    internal val `lambda$2088718941`: @Composable (RowScope.() -> Unit) = { Text(invoke(AccountStrings.msUseCode)) }
}
