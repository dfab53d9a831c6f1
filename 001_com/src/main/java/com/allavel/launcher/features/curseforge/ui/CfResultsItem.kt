/*
 * Builds one CurseForge search result row for a lazy list. It reads the mod at the given index,
 * works out its installed state and whether an install is running, and passes these, with
 * remembered click callbacks, to CfProjectCard. The constructor captures the list-wide actions and
 * state, so each row needs only its index.
 */
package com.allavel.launcher.features.curseforge.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.content.InstalledIndex
import com.allavel.launcher.content.InstalledState
import com.allavel.launcher.core.curseforge.CfClass
import com.allavel.launcher.core.curseforge.CfMod
import com.allavel.launcher.features.curseforge.CfSearchModel
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.shell.FeatureContext

/** Construction d'un item de la liste de résultats (capture les actions de la liste). */
internal class CfResultsItem(
    val items: List<CfMod>, val context: FeatureContext, val model: CfSearchModel,
    val installedIndex: InstalledIndex?, val installPrefix: String,
    val onOpen: (CfMod) -> Unit, val onInstall: (CfMod) -> Unit, val onReinstall: (CfMod) -> Unit,
    val badgeInstance: Instance?, val installing: State<Set<String>>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        val m = items[i]
        val cls = model.query.cls
        // Modpacks get no installed lookup and stay null; other classes are looked up by provider,
        // id as text, slug and name.
        val installed: InstalledState? = if (model.query.cls == CfClass.MODPACKS) null
        else installedIndex?.of(ContentProvider.CURSEFORGE, m.id.toString(), m.slug, m.name)
        // A row is busy when the set holds the prefix joined with the id, e.g. prefix "p" and id
        // 42 give "p42".
        val busy = installing.value.contains(installPrefix + m.id)
        // Remembering each lambda keyed on its action and mod keeps the callbacks stable across
        // recompositions; the badge action and name exist only when badgeInstance is set.
        CfProjectCard(context, m, cls, installed, busy,
            remember(onOpen, m) { { onOpen(m) } }, remember(onInstall, m) { { onInstall(m) } },
            remember(onReinstall, m) { { onReinstall(m) } },
            badgeInstance?.let { inst -> remember(context, inst) { cfBadgeAction(context, inst) } },
            badgeInstance?.name)
    }
}
