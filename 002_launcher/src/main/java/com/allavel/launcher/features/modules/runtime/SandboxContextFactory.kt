package com.allavel.launcher.features.modules.runtime

import org.mozilla.javascript.ClassShutter
import org.mozilla.javascript.Context
import org.mozilla.javascript.ContextFactory

/**
 * Configures every Context created for sandbox work: ES6 language level, interpreted mode, an
 * instruction observer and a [ClassShutter] that denies every Java class.
 */
object SandboxContextFactory : ContextFactory() {
  /**
   * Returning false for every class name hides every Java class from scripts.
   */
  private val denyAll = ClassShutter { false }

  override fun makeContext(): Context =
      SandboxContext(this).apply {
        languageVersion = Context.VERSION_ES6
        // Interpreted mode lets the instruction observer count bytecode instructions.
        isInterpretedMode = true
        // Caps interpreter call depth at 1000 frames, which bounds deep recursion apart from the
        // instruction budget.
        maximumInterpreterStackDepth = 1000
        // Charge the budget every 10,000 instructions.
        instructionObserverThreshold = 10_000
        setClassShutter(denyAll)
        isGeneratingDebug = false
      }

  /** Turns off E4X, strict mode and enhanced Java access. */
  override fun hasFeature(cx: Context, featureIndex: Int): Boolean =
      when (featureIndex) {
        Context.FEATURE_E4X -> false
        Context.FEATURE_STRICT_MODE -> false
        Context.FEATURE_ENHANCED_JAVA_ACCESS -> false
        else -> super.hasFeature(cx, featureIndex)
      }

  /**
   * Contexts of another type, or with no budget set, are never charged.
   */
  override fun observeInstructionCount(cx: Context, instructionCount: Int) {
    (cx as? SandboxContext)?.budget?.charge(instructionCount)
  }

  /** Enters a [SandboxContext] on the current thread; pair with {@code Context.exit()} in a finally. */
  fun enterSandbox(): SandboxContext = enterContext() as SandboxContext
}
