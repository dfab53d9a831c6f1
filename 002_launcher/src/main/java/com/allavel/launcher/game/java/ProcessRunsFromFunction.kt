package com.allavel.launcher.game.java

import java.nio.file.Path

/** [processRunsFrom] as a function value. */
internal val processRunsFromFunction: (Path) -> Boolean = ::processRunsFrom
