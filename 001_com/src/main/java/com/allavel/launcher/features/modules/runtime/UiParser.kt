/*
 * Validates a module script's Rhino object tree and builds a typed UiTree from it, throwing a
 * HostError at the first violation it meets. parse checks the root and starts a depth-first walk.
 * node dispatches on the type, reads each prop through a per-node Props wrapper, and recurses
 * through children, listItem and image. It then calls Props.done so that no provided key goes
 * unread. The node counter, the byte estimate and the handlers map are shared instance state
 * across the whole walk and are passed to UiTree at the end.
 */
package com.allavel.launcher.features.modules.runtime

import com.allavel.launcher.core.storage.SafePaths
import java.net.URI
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import kotlin.math.floor
import org.mozilla.javascript.Function
import org.mozilla.javascript.NativeArray
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject

/**
 * Parses a module's declarative tree into a validated [UiTree]: allowlisted
 * node types and props, prop shape and length bounds, stable identities
 * (explicit `key`, or the sibling `type#ordinal` fallback), function handlers
 * registered per identity, https image hosts checked against the declared
 * hosts, and an approximate serialized-size budget (256 KiB).
 */
internal class UiParser(
    /** Module package directory; package-image src paths resolve against it. */
    private val moduleDir: Path?,
    /** `http:<host>` permission hosts a node may reference. */
    private val httpHosts: Set<String>,
    /** Official modules get the additional `chat` node type. */
    private val official: Boolean,
) {
    /**
     * Sentinel compared by identity. It lets Props.value tell a missing or undefined prop apart
     * from an explicit JS null, which comes back as Kotlin null.
     */
    private val ABSENT = Any()
    /**
     * Every function prop accepted during the walk, keyed by node identity plus prop name.
     * LinkedHashMap keeps the insertion order, which follows the depth-first walk.
     */
    private val handlers = LinkedHashMap<HandlerRef, Function>()
    /**
     * Counts tree nodes and list items, since both go through countNode.
     */
    private var nodes = 0
    /**
     * Running estimate of the serialized size, grown by countNode, the Props accessors and
     * selectOptions. It is compared with MAX_SERIALIZED only once, after the whole walk.
     */
    private var bytes = 0L

    /** Validates [value]; throws [HostError] on anything out of spec. */
    fun parse(value: Any?): UiTree {
        // Arrays, strings, numbers and null all fail here. The error path is empty because nothing
        // has been descended into yet.
        if (value !is NativeObject) {
            throw HostError.invalid("", "the tree root must be a page node object")
        }
        // The type is read directly, before any Props exists. A missing or non-string type becomes
        // null and fails the same way as a wrong string.
        if ((ScriptableObject.getProperty(value, "type") as? CharSequence)?.toString() != "page") {
            throw HostError.invalid("type", "the root must be a page node")
        }
        // The root gets id "root", so every descendant id starts with "root/". The cast holds
        // because the type is known to be page, and node builds a PageNode for page when
        // rootAllowed is true.
        val root = node(value, "", "root", depth = 1, rootAllowed = true) as PageNode
        // The node count is enforced during the walk, but the size budget is checked only here. An
        // oversized tree is therefore fully validated before it is rejected.
        if (bytes > MAX_SERIALIZED) {
            throw HostError(
                "too_large",
                "The UI tree is larger than 256 KiB when serialized",
                HostError.detailsOf("limit" to MAX_SERIALIZED),
            )
        }
        return UiTree(root, handlers, nodes, bytes)
    }

    /**
     * Prop accessor. Entries that are absent or resolve to `undefined` count
     * as not provided; `null` is provided (it's a wrong type). Every key read
     * is marked; [done] rejects leftovers before the node is accepted.
     */
    private inner class Props(val obj: NativeObject, val path: String) {
        // Snapshot of the provided entries, taken once at construction.
        private val present: Map<String, Any?> =
            buildMap {
                // Rhino reports integer-like ids (such as array-style keys) as Int, so those are
                // read through the index overload and every other id through the string overload.
                // Entries that read as undefined or NOT_FOUND are dropped, so they count as not
                // provided. buildMap keeps insertion order, so errors name keys in obj.ids order.
                run {
                    for (id in obj.ids) {
                        val key = id.toString()
                        val entry =
                            if (id is Int) ScriptableObject.getProperty(obj, id) else ScriptableObject.getProperty(obj, key)
                        if (!JsBridge.isUndefined(entry) && entry != Scriptable.NOT_FOUND) put(key, entry)
                    }
                }
            }

        /**
         * Holds every key an accessor asked for, even keys that were absent. done compares the
         * present keys against this set.
         */
        private val used = HashSet<String>()

        fun keyPath(key: String): String = childPath(path, key)

        /** The raw value — absent and `undefined` are both `null`. */
        fun raw(key: String): Any? {
            // Absence and explicit JS null both return null here. Accessors that must tell them
            // apart (number, handler) test `key in present` before calling this.
            used.add(key)
            return present[key]
        }

        /** [ABSENT] when the key was not provided or is `undefined`. */
        fun value(key: String): Any? {
            used.add(key)
            return if (key in present) present[key] else ABSENT
        }

        /**
         * Length is counted in UTF-16 chars; maxBytes separately bounds the UTF-8 size. For
         * example, with min=1, max=120 the value "" fails with "must not be empty", and a 121-char
         * title fails with "must be at most 120 characters".
         */
        fun string(
            key: String,
            required: Boolean = false,
            min: Int = 0,
            max: Int = Int.MAX_VALUE,
            maxBytes: Long? = null,
        ): String? {
            val v = value(key)
            // An explicit JS null is not ABSENT. It falls through to the CharSequence check and
            // fails as "got null".
            if (v === ABSENT) {
                if (required) throw HostError.invalid(keyPath(key), "is required")
                return null
            }
            if (v !is CharSequence) throw HostError.invalid(keyPath(key), "must be a string, got ${typeOf(v)}")
            val s = v.toString()
            if (s.length < min) {
                throw HostError.invalid(keyPath(key), if (min == 1) "must not be empty" else "must be at least $min characters")
            }
            if (s.length > max) throw HostError.invalid(keyPath(key), "must be at most $max characters")
            // The byte-size check runs only after the char-length check has passed. The estimate
            // below then adds key.length + 4 on top of the string's own estimate, so the key
            // "label" adds 9.
            if (maxBytes != null && s.utf8Length() > maxBytes) {
                throw HostError.invalid(keyPath(key), "must be at most $maxBytes bytes")
            }
            // Approximate serialized size of this prop.
            bytes += jsonStringBytes(s) + key.length + 4
            return s
        }

        /**
         * Only true or false is accepted; JS numbers and strings are rejected. Each accepted flag
         * adds key.length + 8, so "disabled" adds 16.
         */
        fun bool(
            key: String,
            required: Boolean = false,
        ): Boolean? {
            val v = value(key)
            if (v === ABSENT) {
                if (required) throw HostError.invalid(keyPath(key), "is required")
                return null
            }
            if (v !is Boolean) throw HostError.invalid(keyPath(key), "must be a boolean, got ${typeOf(v)}")
            bytes += key.length + 8
            return v
        }

        /**
         * `n` is null when the key was absent (or undefined); `null` is only
         * accepted when [allowNull] (progress `value`).
         */
        fun number(
            key: String,
            min: Double,
            max: Double,
            allowNull: Boolean = false,
            integer: Boolean = false,
        ): Double? {
            // The absent case is handled before raw, so it still marks the key as used and returns
            // null without touching the byte estimate.
            if (key !in present) {
                used.add(key)
                return null
            }
            val v = raw(key)
            // This is reached only for an explicit JS null. Progress value is the one caller that
            // passes allowNull.
            if (v == null) {
                if (allowNull) return null
                throw HostError.invalid(keyPath(key), "must be a number, got null")
            }
            if (v !is Number) throw HostError.invalid(keyPath(key), "must be a number, got ${typeOf(v)}")
            val n = v.toDouble()
            // NaN needs its own test because every comparison with it is false. Infinities fall
            // outside any finite range. For example, a progress value of 1.5 fails with "must be
            // between 0 and 1".
            if (n.isNaN() || n < min || n > max) {
                throw HostError.invalid(keyPath(key), "must be between ${fmt(min)} and ${fmt(max)}")
            }
            // 10.0 passes as an integer; 10.5 fails.
            if (integer && n != floor(n)) throw HostError.invalid(keyPath(key), "must be an integer")
            bytes += key.length + 12
            return n
        }

        /**
         * An absent prop yields the default without matching it against values. A provided string
         * must match one entry exactly, with case counting.
         */
        fun enum(
            key: String,
            values: List<String>,
            default: String,
        ): String {
            val s = string(key) ?: return default
            if (s !in values) {
                throw HostError.invalid(keyPath(key), "must be one of ${values.joinToString { "\"$it\"" }}")
            }
            return s
        }

        fun icon(key: String): String? {
            val s = string(key) ?: return null
            if (s !in ICON_NAMES) throw HostError.invalid(keyPath(key), "\"$s\" is not a known icon name")
            return s
        }

        /** Registers a function-valued prop [key] against the node [nodeId]. */
        fun handler(
            key: String,
            required: Boolean,
            nodeId: String,
        ): HandlerRef? {
            // Presence is tested before raw, so an explicit JS null counts as provided. The
            // Function check then rejects it as "got null".
            if (key !in present) {
                used.add(key)
                if (required) throw HostError.invalid(keyPath(key), "is required")
                return null
            }
            val v = raw(key)
            if (v !is Function) throw HostError.invalid(keyPath(key), "must be a function, got ${typeOf(v)}")
            // The identity is the node id plus the prop name, so one node's onChange and onSubmit
            // get separate entries. Handlers add nothing to the byte estimate.
            val ref = HandlerRef(nodeId, key)
            handlers[ref] = v
            return ref
        }

        /**
         * Only the array itself is checked. Element shapes, counts and byte accounting are left to
         * the caller.
         */
        fun array(
            key: String,
            required: Boolean,
        ): NativeArray? {
            val v = value(key)
            if (v === ABSENT) {
                if (required) throw HostError.invalid(keyPath(key), "is required")
                return null
            }
            if (v !is NativeArray) throw HostError.invalid(keyPath(key), "must be an array, got ${typeOf(v)}")
            return v
        }

        /** Unknown prop or event: reject, don't ignore. */
        fun checkUnknown(allowed: Set<String>) {
            // Called right after type and key are read. It reports the first present key outside
            // the allowed set, and names it as an event when the key starts with "on".
            val unknown = present.keys.firstOrNull { it !in allowed } ?: return
            throw HostError.invalid(
                keyPath(unknown),
                if (unknown.startsWith("on")) "is not an event of this component" else "is not a property of this component",
            )
        }

        /** Rejects any provided key that no accessor consumed. */
        fun done() {
            // For select options and list items, which never call checkUnknown, this is the only
            // rejection of extra keys. It also catches an allowed key that the type's branch
            // didn't read.
            val unused = present.keys.firstOrNull { it !in used } ?: return
            throw HostError.invalid(
                keyPath(unused),
                if (unused.startsWith("on")) "is not an event of this component" else "is not a property of this component",
            )
        }

        /**
         * Whole numbers print without a fraction: 1.0 prints as "1" and 2000.0 as "2000", while
         * 0.5 stays "0.5".
         */
        private fun fmt(n: Double): String = if (n == floor(n)) n.toLong().toString() else n.toString()
    }

    /**
     * Any value that isn't null, a string, boolean, number, function or array is reported as
     * "object".
     */
    private fun typeOf(v: Any?): String =
        when (v) {
            null -> "null"
            is CharSequence -> "string"
            is Boolean -> "boolean"
            is Number -> "number"
            is Function -> "function"
            is NativeArray -> "array"
            else -> "object"
        }

    /**
     * Reads indices 0 until length. Holes come back as NOT_FOUND and are mapped to null, which
     * then fails each caller's NativeObject check.
     */
    private fun elements(arr: NativeArray): List<Any?> =
        (0 until arr.length.toInt()).map { index ->
            ScriptableObject.getProperty(arr, index).takeIf { it != Scriptable.NOT_FOUND }
        }

    /**
     * Each node adds a flat 16 bytes to the estimate. Because the check runs after the increment,
     * node number 5,001 throws and its path is named.
     */
    private fun countNode(path: String) {
        nodes++
        bytes += 16
        if (nodes > MAX_NODES) {
            throw HostError(
                "too_large",
                "The UI tree has more than $MAX_NODES nodes (at $path)",
                HostError.detailsOf("path" to path, "limit" to MAX_NODES),
            )
        }
    }

    /**
     * Builds sibling identities. A keyed child gets "parent/k:key". An unkeyed child gets
     * "parent/type#n", where n counts only earlier unkeyed siblings of the same type. For example,
     * [text, text{key:"a"}, button, text] under "root" gives root/text#0, root/k:a, root/button#0,
     * root/text#1.
     */
    private fun children(
        arr: NativeArray,
        path: String,
        parentId: String,
        depth: Int,
        allowed: (String) -> Boolean,
        allowedText: String,
    ): List<UiNode> {
        // Both maps are per sibling list, so the same key or ordinal may repeat under different
        // parents.
        val keys = HashSet<String>()
        val unkeyedCounts = HashMap<String, Int>()
        return elements(arr).mapIndexed { index, child ->
            val childPath = indexPath(path, index)
            if (child !is NativeObject) {
                throw HostError.invalid(childPath, "must be a node object, got ${typeOf(child)}")
            }
            // The type is read again here, ahead of node, so a disallowed type is reported with
            // this list's rule text.
            val type = (ScriptableObject.getProperty(child, "type") as? CharSequence)?.toString()
                ?: throw HostError.invalid(childPath(childPath, "type"), "is required")
            if (!allowed(type)) {
                throw HostError.invalid(childPath(childPath, "type"), "\"$type\" is not allowed here ($allowedText)")
            }
            // A non-string key is ignored here, but node reads it again through Props and rejects
            // it there. An empty key passes this check and then fails node's min=1 rule.
            val key = (ScriptableObject.getProperty(child, "key") as? CharSequence)?.toString()
            if (key != null && !keys.add(key)) {
                throw HostError.invalid(childPath(childPath, "key"), "duplicate key \"$key\" among siblings")
            }
            val id =
                when {
                    key != null -> "$parentId/k:$key"
                    else -> {
                        // merge stores the incremented count and returns it, so subtracting 1
                        // gives a zero-based ordinal for each type.
                        val ordinal = unkeyedCounts.merge(type, 1, Int::plus)!! - 1
                        "$parentId/$type#$ordinal"
                    }
                }
            // The parent's depth is passed in, so each child sits one level deeper than its
            // parent.
            node(child, childPath, id, depth + 1, rootAllowed = false)
        }
    }

    private fun node(
        obj: NativeObject,
        path: String,
        id: String,
        depth: Int,
        rootAllowed: Boolean,
    ): UiNode {
        // The root is depth 1, so at most 32 levels are allowed. The depth check runs before
        // countNode, so a node that is too deep is not counted.
        if (depth > MAX_DEPTH) throw HostError.invalid(path, "the tree is nested deeper than $MAX_DEPTH levels")
        countNode(path)
        val p = Props(obj, path)
        // Reading type through Props marks it as used and adds it to the byte estimate. It also
        // applies the same string rules as any other prop.
        val type = p.string("type", required = true)!!
        // This read marks key as used and applies the 1–64 char bounds that children's raw read
        // skipped.
        val key = p.string("key", min = 1, max = 64)
        // chat is accepted only when official is set; every other name outside TYPES fails.
        if (type !in TYPES && !(official && type == "chat")) {
            throw HostError.invalid(p.keyPath("type"), "\"$type\" is not a component type")
        }
        // getValue finds an entry for every type that passed the check above, so it does not throw
        // here.
        p.checkUnknown(ALLOWED_PROPS.getValue(type))
        val node: UiNode =
            when (type) {
                "page" -> {
                    if (!rootAllowed) throw HostError.invalid(p.keyPath("type"), "a page can only be the root")
                    // At most 3 actions, all of which must be buttons. Their ids hang under
                    // "id/actions", so the first action becomes root/actions/button#0 and cannot
                    // clash with a child button at root/button#0.
                    val actions =
                        p.array("actions", false)?.let { arr ->
                            if (arr.length > 3) throw HostError.invalid(p.keyPath("actions"), "must have at most 3 buttons")
                            // The cast holds because the predicate admits only button nodes.
                            children(arr, p.keyPath("actions"), "$id/actions", depth, { it == "button" }, "only button nodes")
                                .map { it as ButtonNode }
                        } ?: emptyList()
                    PageNode(
                        id,
                        key,
                        p.string("title", required = true, min = 1, max = 120)!!,
                        p.string("subtitle", max = 200),
                        actions,
                        children(p.array("children", true)!!, p.keyPath("children"), id, depth, { it != "page" }, "any node except page"),
                    )
                }

                "chat" -> {
                    // Official modules only; `instanceId` is null or one of `instances`.
                    val instances =
                        p.array("instances", false)?.let { arr ->
                            selectOptions(arr, p.keyPath("instances"), min = 0, max = 100)
                        } ?: emptyList()
                    // instanceId is read through raw, so absence and JS null both give null. A
                    // string is accepted only if it equals the value of one of the instances.
                    val instanceId =
                        when (val v = p.raw("instanceId")) {
                            null -> {
                                null
                            }

                            is CharSequence -> {
                                val s = v.toString()
                                if (instances.none { it.value == s }) {
                                    throw HostError.invalid(p.keyPath("instanceId"), "must equal one of the instance values")
                                }
                                s
                            }

                            else -> {
                                throw HostError.invalid(p.keyPath("instanceId"), "must be a string or null")
                            }
                        }
                    ChatNode(
                        id,
                        key,
                        instances,
                        instanceId,
                        p.string("placeholder", max = 200),
                        p.handler("onSend", required = true, id)!!,
                        p.handler("onInstanceChange", required = false, id),
                        p.handler("onReset", required = false, id),
                    )
                }

                "text" -> {
                    // The text is bounded by its UTF-8 size (64 KiB) rather than by a char count.
                    TextNode(
                        id,
                        key,
                        p.string("text", required = true, maxBytes = MAX_TEXT_BYTES)!!,
                        p.enum("style", listOf("headline", "title", "body", "label", "code"), "body"),
                        p.enum("tone", listOf("default", "muted", "accent", "error"), "default"),
                        p.bool("selectable") ?: false,
                    )
                }

                "card" -> {
                    // layout maps to a boolean, with "row" true and "column" or absent false.
                    // children is optional here, unlike on page.
                    CardNode(
                        id,
                        key,
                        p.string("title", max = 120),
                        p.string("subtitle", max = 200),
                        row = p.enum("layout", listOf("column", "row"), "column") == "row",
                        children =
                            p.array("children", false)?.let { arr ->
                                children(arr, p.keyPath("children"), id, depth, { it != "page" }, "any node except page")
                            } ?: emptyList(),
                        onClick = p.handler("onClick", required = false, id),
                    )
                }

                "list" -> {
                    // The item count is checked before any item is walked, so an array of 1,001
                    // items fails without visiting its entries.
                    val items = p.array("items", true)!!
                    if (items.length > MAX_LIST_ITEMS) {
                        throw HostError.invalid(p.keyPath("items"), "must have at most $MAX_LIST_ITEMS items")
                    }
                    // One key set is shared by all items of this list, so item keys are unique
                    // within the list. Each item's id becomes "listId/i:key".
                    val keys = HashSet<String>()
                    ListNode(
                        id,
                        key,
                        elements(items).mapIndexed { index, raw -> listItem(raw, indexPath(p.keyPath("items"), index), id, depth, keys) },
                        p.string("emptyText", max = 200),
                    )
                }

                "button" -> {
                    ButtonNode(
                        id,
                        key,
                        p.string("label", required = true, min = 1, max = 60)!!,
                        p.enum("variant", listOf("filled", "tonal", "outlined", "text"), "filled"),
                        p.icon("icon"),
                        p.bool("disabled") ?: false,
                        p.handler("onClick", required = true, id)!!,
                    )
                }

                "input" -> {
                    // Both flags are read first so the multiline+secret conflict is rejected
                    // before anything else is built.
                    val multiline = p.bool("multiline") ?: false
                    val secret = p.bool("secret") ?: false
                    if (multiline && secret) throw HostError.invalid(p.keyPath("secret"), "cannot be combined with multiline")
                    // Must be an integer from 1 to 65,536; absent means 65,536. With maxLength 5,
                    // a value of "hello!" (6 chars) fails below.
                    val maxLength = p.number("maxLength", 1.0, MAX_TEXT_LENGTH.toDouble(), integer = true)?.toInt() ?: MAX_TEXT_LENGTH
                    val value = p.string("value")
                    if (value != null && value.length > maxLength) {
                        throw HostError.invalid(p.keyPath("value"), "is longer than maxLength ($maxLength)")
                    }
                    // onSubmit is registered before the multiline check, so a rejected onSubmit
                    // has already been put into handlers by the time the error is thrown.
                    val onSubmit = p.handler("onSubmit", required = false, id)
                    if (onSubmit != null && multiline) {
                        throw HostError.invalid(p.keyPath("onSubmit"), "is not allowed with multiline")
                    }
                    InputNode(
                        id,
                        key,
                        p.string("label", required = true, min = 1, max = 80)!!,
                        value,
                        p.string("placeholder", max = 200),
                        multiline,
                        secret,
                        maxLength,
                        p.bool("disabled") ?: false,
                        p.handler("onChange", required = false, id),
                        onSubmit,
                    )
                }

                "switch" -> {
                    // checked is required; a JS null or a missing value is rejected.
                    SwitchNode(
                        id,
                        key,
                        p.string("label", required = true, min = 1, max = 120)!!,
                        p.bool("checked", required = true)!!,
                        p.bool("disabled") ?: false,
                        p.handler("onChange", required = true, id)!!,
                    )
                }

                "select" -> {
                    // Options are read before value so that value can be matched against them. The
                    // select needs 1 to 100 options with distinct values.
                    val label = p.string("label", required = true, min = 1, max = 80)!!
                    val options = selectOptions(p.array("options", true)!!, p.keyPath("options"), min = 1, max = MAX_OPTIONS)
                    val value = p.string("value", required = true)!!
                    if (options.none { it.value == value }) {
                        throw HostError.invalid(p.keyPath("value"), "must equal one of the option values")
                    }
                    SelectNode(
                        id,
                        key,
                        label,
                        value,
                        options,
                        p.bool("disabled") ?: false,
                        p.handler("onChange", required = true, id)!!,
                    )
                }

                "progress" -> {
                    // The value may be absent or JS null, both giving null; otherwise it must lie
                    // between 0 and 1.
                    ProgressNode(id, key, p.number("value", 0.0, 1.0, allowNull = true), p.string("label", max = 200))
                }

                "image" -> {
                    image(p, id, key)
                }

                else -> {
                    // Every type that passes the checks above has a branch, so this arm only
                    // completes the when.
                    throw HostError.invalid(p.keyPath("type"), "\"$type\" is not a component type")
                }
            }
        // done runs after the branch, so a key from the allowed set that this branch didn't read
        // is still rejected.
        p.done()
        return node
    }

    /**
     * The count bounds are checked before any element is read; chat instances use min=0. The value
     * has no length limit, and the label is at most 120 chars. Options are not counted as nodes,
     * but each adds 8 bytes on top of its strings.
     */
    private fun selectOptions(
        arr: NativeArray,
        path: String,
        min: Int,
        max: Int,
    ): List<SelectOption> {
        if (arr.length < min) throw HostError.invalid(path, "must have at least $min option")
        if (arr.length > max) throw HostError.invalid(path, "must have at most $max options")
        val seen = HashSet<String>()
        return elements(arr).mapIndexed { index, raw ->
            val optionPath = indexPath(path, index)
            if (raw !is NativeObject) throw HostError.invalid(optionPath, "must be an object { value, label }")
            val p = Props(raw, optionPath)
            val value = p.string("value", required = true)!!
            val label = p.string("label", required = true, max = 120)!!
            // done runs before the duplicate test, so an extra key is reported ahead of a
            // duplicate value.
            p.done()
            if (!seen.add(value)) throw HostError.invalid(childPath(optionPath, "value"), "duplicate option value \"$value\"")
            bytes += 8
            SelectOption(value, label)
        }
    }

    /**
     * List items are counted as nodes but get no depth check of their own. Only a trailing node is
     * checked, at one level below the list.
     */
    private fun listItem(
        raw: Any?,
        path: String,
        listId: String,
        depth: Int,
        keys: HashSet<String>,
    ): ListItemModel {
        if (raw !is NativeObject) throw HostError.invalid(path, "must be an item object")
        countNode(path)
        val p = Props(raw, path)
        // Unlike tree children, items have no ordinal fallback, so every item needs an explicit
        // key.
        val key = p.string("key", required = true, min = 1, max = 64)!!
        if (!keys.add(key)) throw HostError.invalid(p.keyPath("key"), "duplicate item key \"$key\"")
        val id = "$listId/i:$key"
        // An explicit JS null is not ABSENT, so it reaches the NativeObject check below and fails.
        val trailing =
            p.value("trailing").let { v ->
                if (v === ABSENT) null else v
            }?.let { t ->
                val tPath = p.keyPath("trailing")
                if (t !is NativeObject) throw HostError.invalid(tPath, "must be a text, button or switch node")
                val tType = (ScriptableObject.getProperty(t, "type") as? CharSequence)?.toString()
                // Only these three types may trail an item. node then repeats the full validation,
                // and the trailing node gets the fixed id "itemId/trailing".
                if (tType !in listOf("text", "button", "switch")) {
                    throw HostError.invalid(childPath(tPath, "type"), "must be \"text\", \"button\" or \"switch\"")
                }
                node(t, tPath, "$id/trailing", depth + 1, rootAllowed = false)
            }
        val item =
            ListItemModel(
                id,
                key,
                p.string("title", required = true, max = 200)!!,
                p.string("subtitle", max = 500),
                p.icon("icon"),
                trailing,
                p.handler("onClick", required = false, id),
            )
        // raw marks type as used, so done would not report it. Only a non-null type reaches this
        // specific error; a JS null type passes silently.
        if (p.raw("type") != null) throw HostError.invalid(p.keyPath("type"), "list items are not nodes and take no type")
        p.done()
        return item
    }

    /** https remote hosts must be declared; package paths stay inside moduleDir. */
    private fun image(
        p: Props,
        id: String,
        key: String?,
    ): ImageNode {
        // width and height are optional and may be fractional, from 1 to 2000 each.
        val src = p.string("src", required = true, min = 1)!!
        val alt = p.string("alt", required = true, min = 1, max = 200)!!
        val width = p.number("width", 1.0, 2000.0)
        val height = p.number("height", 1.0, 2000.0)
        val fit = p.enum("fit", listOf("contain", "cover"), "contain") == "cover"
        val srcPath = p.keyPath("src")
        if (src.startsWith("https://")) {
            // Reject user info and any explicit port other than 443; an empty
            // authority yields a null host. Hosts compare case-insensitively.
            val host =
                runCatching {
                    val uri = URI(src)
                    // A URL with user info, or with port 8443, yields null and so fails. A syntax
                    // error caught by runCatching fails the same way. The lowercased host must
                    // match an httpHosts entry exactly.
                    if (uri.userInfo == null && (uri.port == -1 || uri.port == 443)) uri.host?.lowercase() else null
                }.getOrNull()
                    ?: throw HostError.invalid(srcPath, "is not a valid https URL (no user info, port 443 only)")
            if (host !in httpHosts) {
                throw HostError.invalid(srcPath, "host \"$host\" is not declared with an http:$host permission")
            }
            // Remote images carry no local file.
            return ImageNode(id, key, src, null, alt, width, height, fit)
        }
        // Any other scheme is rejected, so package paths are the only other accepted form.
        if (src.contains("://")) throw HostError.invalid(srcPath, "must be a package path or an https:// URL")
        // Package images must be safe relative paths inside the module directory.
        if (!SafePaths.isSafeRelativePath(src)) throw HostError.invalid(srcPath, "is not a valid package path")
        // A parser built without moduleDir rejects every package image.
        val dir = moduleDir ?: throw HostError.invalid(srcPath, "package images are not available")
        // The normalized path must still lie under the normalized module directory. The file must
        // be a regular file when checked without following links, so a directory or a symlink at
        // the final path fails.
        val file = dir.resolve(src).normalize()
        if (!file.startsWith(dir.normalize()) || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
            throw HostError.invalid(srcPath, "\"$src\" does not exist in the module package")
        }
        return ImageNode(id, key, src, file, alt, width, height, fit)
    }

    companion object {
        const val MAX_DEPTH = 32
        const val MAX_NODES = 5_000
        /**
         * 256 × 1024 = 262,144 bytes, compared against the estimate in bytes.
         */
        const val MAX_SERIALIZED = 256L * 1024
        /**
         * The text node limit counts UTF-8 bytes, while MAX_TEXT_LENGTH below counts input chars;
         * both work out to 65,536.
         */
        private const val MAX_TEXT_BYTES = 64L * 1024
        private const val MAX_TEXT_LENGTH = 65_536
        private const val MAX_LIST_ITEMS = 1_000
        private const val MAX_OPTIONS = 100

        /**
         * chat is left out of this list and is admitted only through the official check in node.
         */
        val TYPES = listOf("page", "card", "list", "button", "text", "input", "switch", "select", "progress", "image")

        /**
         * type and key are added to every set so that checkUnknown accepts them on every node
         * type.
         */
        private val ALLOWED_PROPS: Map<String, Set<String>> =
            mapOf(
                "page" to setOf("title", "subtitle", "actions", "children"),
                "card" to setOf("title", "subtitle", "layout", "children", "onClick"),
                "list" to setOf("items", "emptyText"),
                "button" to setOf("label", "variant", "icon", "disabled", "onClick"),
                "text" to setOf("text", "style", "tone", "selectable"),
                "input" to setOf("label", "value", "placeholder", "multiline", "secret", "maxLength", "disabled", "onChange", "onSubmit"),
                "switch" to setOf("label", "checked", "disabled", "onChange"),
                "select" to setOf("label", "value", "options", "disabled", "onChange"),
                "progress" to setOf("value", "label"),
                "image" to setOf("src", "alt", "width", "height", "fit"),
                // Official modules only.
                "chat" to setOf("instances", "instanceId", "placeholder", "onSend", "onInstanceChange", "onReset"),
            ).mapValues { (_, props) -> props + setOf("type", "key") }
    }
}
