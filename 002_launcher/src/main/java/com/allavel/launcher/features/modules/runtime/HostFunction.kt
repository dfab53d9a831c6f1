package com.allavel.launcher.features.modules.runtime

import kotlinx.serialization.json.JsonElement
import org.mozilla.javascript.BaseFunction
import org.mozilla.javascript.Context
import org.mozilla.javascript.RhinoException
import org.mozilla.javascript.ScriptRuntime
import org.mozilla.javascript.Scriptable
import org.slf4j.LoggerFactory

/**
 * A plain JS function whose invocation is forwarded to a host implementation
 * ([impl]) under the module's budget. [HostError]s become script errors;
 * unexpected exceptions are logged and converted to the generic
 * internal_error code so an extension module can never crash the launcher.
 */
class HostFunction(
    private val name: String,
    private val arity: Int,
    private val runtime: ModuleRuntime,
    private val impl: (HostCall) -> Any?,
) : BaseFunction() {

    override fun getFunctionName(): String = name

    override fun getArity(): Int = arity

    /**
     * length mirrors arity, so fn.length in script matches getArity.
     */
    override fun getLength(): Int = arity

    override fun call(cx: Context, scope: Scriptable, thisObj: Scriptable?, args: Array<Any?>): Any? {
        // Results and error objects are built in the library scope, not the caller's scope.
        val lib = runtime.libraryScope()
        // HostError and RhinoException are RuntimeExceptions, so they must be caught before the
        // generic Exception clause or they would turn into internal_error.
        return try {
            // Only impl runs under the budget; converting the result to a script value happens
            // outside it.
            val result = runtime.budget.hostCall { impl(HostCall(cx, runtime, args)) }
            toScript(cx, lib, result)
        } catch (e: HostError) {
            // Let impls that rejected with HostError.* get through intact.
            throw JsBridge.scriptError(cx, lib, e)
        } catch (e: Error) {
            // JVM Errors are rethrown as-is and never masked as internal_error.
            throw e
        } catch (e: RhinoException) {
            // A script error raised from inside the impl — already a proper module error.
            throw e
        } catch (e: Exception) {
            // A Kotlin crash escaping a service must never reach the launcher.
            log.error("Host call {} of module {} failed", name, runtime.id, e)
            // The module log receives the underlying message, while the script sees only the
            // generic error below.
            runtime.log.add(
                ModuleLogLevel.ERROR,
                "Internal launcher error in $name: ${e.message ?: e}",
            )
            throw JsBridge.scriptError(
                cx,
                lib,
                HostError(
                    "internal_error",
                    "Internal launcher error in $name. The launcher log has the details.",
                ),
            )
        }
    }

    override fun construct(cx: Context, scope: Scriptable, args: Array<Any?>): Scriptable {
        // Host functions cannot be used with `new`; doing so raises a TypeError.
        throw ScriptRuntime.typeError("$name is not a constructor")
    }

    companion object {
        private val log = LoggerFactory.getLogger(HostFunction::class.java)

        /** Converts a host result into a JS value visible to the module. */
        fun toScript(cx: Context, scope: Scriptable, value: Any?): Any? = when (value) {
            // Kotlin Unit and null both become JS null, not undefined. Numbers widen to double, so
            // a Long above 2^53 loses precision (2^53+1 becomes 2^53).
            null, Unit -> null
            is JsonElement -> JsBridge.fromJson(cx, scope, value)
            is Boolean, is String, is Scriptable -> value
            is Number -> value.toDouble()
            else -> value.toString()
        }
    }
}
