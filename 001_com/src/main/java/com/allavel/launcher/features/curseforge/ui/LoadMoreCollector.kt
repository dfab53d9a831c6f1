package com.allavel.launcher.features.curseforge.ui

import com.allavel.launcher.features.curseforge.CfSearchModel
import kotlinx.coroutines.flow.FlowCollector

/** Déclenche la pagination quand [NearEndFlow] signale la proximité de la fin. */
internal class LoadMoreCollector(val model: CfSearchModel) : FlowCollector<Pair<Int, Int>> {
    /**
     * The pair is ignored and every emission calls loadMore, so filtering must happen upstream.
     */
    override suspend fun emit(value: Pair<Int, Int>) {
        model.loadMore()
    }
}
