package com.allavel.launcher.features.repair

import java.nio.file.Path

/** A problem found in one instance. */
data class InstanceProblem(val kind: ProblemKind, val path: Path, val label: String)
