package com.allavel.launcher.features.modules.runtime

import org.mozilla.javascript.Context
import org.mozilla.javascript.ScriptableObject

/** Globals removed from every module's standard scope. */
val FORBIDDEN_GLOBALS: List<String> =
    listOf(
        "Packages",
        "java",
        "javax",
        "org",
        "com",
        "net",
        "edu",
        "JavaAdapter",
        "JavaImporter",
        "importPackage",
        "importClass",
        "getClass",
        "Promise",
        "Continuation",
        "setTimeout",
        "setInterval",
        "clearTimeout",
        "clearInterval",
        "queueMicrotask",
        "requestAnimationFrame",
        "fetch",
        "XMLHttpRequest",
        "WebSocket",
        "console",
        "print",
        "require",
        "module",
        "exports",
        "process",
        "window",
        "document")

fun createModuleScope(cx: Context): ModuleScope {
  // Left unsealed so the deletions and guard installs below can still change it; step 3 seals it.
  val std = cx.initSafeStandardObjects(null, false)

  // 1. Drop the host escape surface outright.
  val forbidden = FORBIDDEN_GLOBALS + "global"
  for (name in forbidden) {
    if (std.has(name, std)) std.delete(name)
  }

  // 2. Allocation guards: bound the few std methods that can materialize arbitrary-size
  //    allocations outside the instruction budget (see installAllocationGuards).
  installAllocationGuards(cx, std)

  // 3. Seal every std constructor and its prototype, then the object and function prototypes
  //    and std itself.
  for (id in std.allIds) {
    // Guards must already be installed here, because a sealed prototype rejects their
    // defineProperty calls.
    if (id is String) {
      // Non-object globals such as NaN are skipped.
      val ctor = std.get(id, std) as? ScriptableObject ?: continue
      (ctor.get("prototype", ctor) as? ScriptableObject)?.sealObject()
      ctor.sealObject()
    }
  }
  (ScriptableObject.getObjectPrototype(std) as? ScriptableObject)?.sealObject()
  (ScriptableObject.getFunctionPrototype(std) as? ScriptableObject)?.sealObject()
  std.sealObject()

  // 4. The module's global: a fresh object whose prototype is the sealed std, with no parent scope.
  val global = cx.newObject(std) as ScriptableObject
  // Top-level declarations land on this unsealed object, while reads of builtins fall through to
  // the sealed std.
  global.prototype = std
  // With no parent scope, std is reachable only through the prototype chain.
  global.parentScope = null
  return ModuleScope(global, std)
}

/**
 * Replaces String.repeat/padStart/padEnd and Array.join/fill with wrappers that throw a RangeError
 * before a single call could build a string or fill an array beyond 16M elements. The wrappers are
 * non-writable, non-configurable properties that delegate to the originals via .call().
 */
private fun installAllocationGuards(cx: Context, std: ScriptableObject) {
  // Example: "ab".repeat(9000000) needs 18,000,000 characters, which is over 16,777,216, so it
  // throws first. Empty strings skip the repeat check. join counts the separator, default 1 for
  // ",", times length minus one, plus string elements only. fill checks only the array length.
  val guard =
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
      """
          .trimIndent()
  // Compiled against std, so Object, String and RangeError inside resolve to std's own builtins.
  val fn = cx.compileFunction(std, guard, "<host>", 1, null)
  // The originals are captured inside guard before the replacements are defined, so each wrapper
  // delegates to the real method.
  fn.call(
      cx,
      std,
      std,
      arrayOf(
          ScriptableObject.getProperty(std, "String"),
          ScriptableObject.getProperty(std, "Array"),
          16_777_216,
          16_777_216))
}
