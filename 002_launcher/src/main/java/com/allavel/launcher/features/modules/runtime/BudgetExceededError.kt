/*
 * Subclasses Error, not Exception, so code catching only Exception will not intercept it.
 */
package com.allavel.launcher.features.modules.runtime

class BudgetExceededError(val reason: String) : Error(reason)
