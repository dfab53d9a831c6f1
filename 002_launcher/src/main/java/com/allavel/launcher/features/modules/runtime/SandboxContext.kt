package com.allavel.launcher.features.modules.runtime

import org.mozilla.javascript.Context
import org.mozilla.javascript.ContextFactory

/** The [Context] subclass that carries the [Budget] charged by the instruction observer. */
@Suppress("ktlint:standard:property-naming")
class SandboxContext(factory: ContextFactory) : Context(factory) {
  @Volatile var budget: Budget? = null
}
