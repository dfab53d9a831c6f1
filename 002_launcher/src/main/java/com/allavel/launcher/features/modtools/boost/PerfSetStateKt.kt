@file:JvmName("PerfSetStateKt")

package com.allavel.launcher.features.modtools.boost

import com.allavel.launcher.core.AppServices

/** Shared [PerfSetState] stored under the launcher root. */
val AppServices.perfSetState: PerfSetState
    get() = feature(PerfSetState::class) { PerfSetState(paths.root.resolve(PerfSetState.DIR)) }
