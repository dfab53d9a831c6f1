package com.allavel.launcher.features.modules.runtime

import org.mozilla.javascript.Context
import org.mozilla.javascript.Function
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject

/** Global names that are removed from every module scope. */
val FORBIDDEN_GLOBALS = listOf(
    "Packages", "java", "javax",
    "org", "com", "net", "edu",       // Rhino's default Java package names
    "JavaAdapter", "JavaImporter",
    "importPackage", "importClass", "getClass",
    "Promise", "Continuation",        // engine concurrency / async primitives
    "setTimeout", "setInterval", "clearTimeout", "clearInterval", "queueMicrotask", "requestAnimationFrame",
    "fetch", "XMLHttpRequest", "WebSocket",
    "console", "print",
    "require", "module", "exports",   // JS module semantics do not exist here
    "process", "window", "document",
)

/**
 * A fresh global scope per module. Safe standard built-ins only, minus the names above and
 * `global`. Every built-in, its prototype and the shared Object/Function prototypes are sealed,
 * so a module can neither add globals nor mutate shared prototypes.
 */
fun createModuleScope(cx: Context): ModuleScope {
    // Created unsealed, because the forbidden names must be deleted and the guards installed
    // before the sealing steps below.
    val scope = cx.initSafeStandardObjects(null, false)
    for (name in FORBIDDEN_GLOBALS + "global") {
        if (scope.has(name, scope)) scope.delete(name)
    }
    // This must run before the sealing loop, since sealed String and Array prototypes could not
    // take the guarded methods.
    installAllocationGuards(cx, scope)
    for (id in scope.allIds) {
        // Symbol and index ids are skipped, so only named globals are sealed.
        val name = id as? String ?: continue
        val holder = scope.get(name, scope) as? ScriptableObject ?: continue
        (holder.get("prototype", holder) as? ScriptableObject)?.sealObject()
        holder.sealObject()
    }
    (org.mozilla.javascript.ScriptableObject.getObjectPrototype(scope) as? ScriptableObject)?.sealObject()
    (org.mozilla.javascript.ScriptableObject.getFunctionPrototype(scope) as? ScriptableObject)?.sealObject()
    scope.sealObject()
    // Each module gets its own writable global that inherits from the sealed shared scope, so
    // top-level declarations land here instead of failing on the sealed scope.
    val global = cx.newObject(scope) as ScriptableObject
    global.prototype = scope
    // With no parent scope, this object is the top of the module's scope chain.
    global.parentScope = null
    return ModuleScope(global, scope)
}

/**
 * Wraps the methods that can allocate far beyond their input (`repeat`, `padStart`, `padEnd`,
 * `join`, `fill`) with size checks. Runs before the scope is sealed.
 */
private fun installAllocationGuards(cx: Context, scope: ScriptableObject) {
    val guards = cx.compileFunction(
        scope,
        """
        function guard(S, A, MAX_STR, MAX_FILL) {
          function def(o, n, f) { Object.defineProperty(o, n, { value: f, writable: false, enumerable: false, configurable: false }); }
          var repeat = S.prototype.repeat, padStart = S.prototype.padStart, padEnd = S.prototype.padEnd;
          var join = A.prototype.join, fill = A.prototype.fill;
          function tooLong() { throw new RangeError("String would exceed the module limit of " + MAX_STR + " characters"); }
          def(S.prototype, "repeat", function repeat_(count) {
            var s = String(this), n = Number(count);
            if (s.length > 0 && n * s.length > MAX_STR) tooLong();
            return repeat.call(this, count);
          });
          def(S.prototype, "padStart", function padStart_(len, fillStr) { if (Number(len) > MAX_STR) tooLong(); return padStart.call(this, len, fillStr); });
          def(S.prototype, "padEnd", function padEnd_(len, fillStr) { if (Number(len) > MAX_STR) tooLong(); return padEnd.call(this, len, fillStr); });
          def(A.prototype, "join", function join_(sep) {
            var len = this.length >>> 0;
            var sepLen = sep === undefined ? 1 : String(sep).length;
            if (len > MAX_STR || (len > 1 && sepLen * (len - 1) > MAX_STR)) tooLong();
            var total = 0;
            for (var i = 0; i < len; i++) {
              var v = this[i];
              if (typeof v === "string") { total += v.length; if (total > MAX_STR) tooLong(); }
            }
            return join.call(this, sep);
          });
          def(A.prototype, "fill", function fill_(value, start, end) {
            if ((this.length >>> 0) > MAX_FILL) throw new RangeError("Array is too large to fill (module limit " + MAX_FILL + ")");
            return fill.call(this, value, start, end);
          });
        }
        """.trimIndent(),
        "<host>", 1, null,
    )
    // Both limits are 1 shl 24 = 16,777,216. For example, "ab".repeat(9000000) would need
    // 18,000,000 characters and throws a RangeError.
    guards.call(
        cx, scope, scope,
        arrayOf(
            ScriptableObject.getProperty(scope, "String"),
            ScriptableObject.getProperty(scope, "Array"),
            1 shl 24,
            1 shl 24,
        ),
    )
}
