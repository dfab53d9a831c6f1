/*
 * Runs a user-approved test launch of one instance and returns the outcome as JSON. If the
 * Minecraft Launcher sign-in method is set, it hands off to the official launcher instead.
 * Otherwise it needs an active Microsoft account, asks for approval and runs the tester, with
 * session IDs redacted from the log and crash text.
 */
package com.allavel.launcher.features.modules.ai

import com.allavel.launcher.core.settings.SignInMethod
import com.allavel.launcher.game.launch.SessionIdRedactor
import com.allavel.launcher.i18n.UiText
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Test-launches the selected instance for a bounded time and reports the outcome. With the Minecraft
 * Launcher sign-in method it hands off to the official launcher; otherwise it runs the test with the
 * active Microsoft account. Asks the user for approval before launching.
 */
internal class TestLaunchTool(private val t: AgentTools) {
    suspend operator fun invoke(args: JsonObject, ctx: ToolContext): JsonElement {
        val inst = t.instance(with(t) { args.req("instance") })
        // This branch returns early, so the account check and timeout below never apply to a
        // hand-off.
        if (t.services.settings.current.signInMethod == SignInMethod.MINECRAFT_LAUNCHER) {
            t.requireNotRunning(inst)
            ctx.approve(
                UiText.of(AgentToolStrings.testLaunchViaLauncher, inst.name),
                listOf(UiText.of(AgentToolStrings.detailViaLauncher)),
            )
            return t.handoffResult(
                t.services.officialLauncher.handOff(inst.id, t.clientModeOf(args)),
            )
        }
        // A missing account yields an error object instead of a launch, and its message names what
        // the user can do.
        val account = t.services.microsoft.active
            ?: return buildJsonObject {
                put("error", "not_signed_in")
                put(
                    "message",
                    "No Microsoft account is signed in to the launcher. Ask the user to sign in " +
                        "(Settings > Accounts), or to choose the Minecraft Launcher sign-in method " +
                        "there, and try again.",
                )
            }
        t.requireNotRunning(inst)
        val timeout = with(t) { args.i("timeout_sec", 180, 30, 600) }
        // Approval comes after the not-running check and before the test, and it shows the account
        // and timeout the test will use.
        ctx.approve(
            UiText.of(AgentToolStrings.testLaunch, inst.name),
            listOf(
                UiText.of(AgentToolStrings.detailAccount, account.name),
                UiText.of(AgentToolStrings.detailTimeout, timeout),
            ),
        )
        val r = t.tester.test(inst.id, timeout, t.clientModeOf(args))
        return buildJsonObject {
            put("ok", r.ok)
            put("reason", r.reason)
            put("duration_ms", r.durationMs)
            // Absent optional values are written as explicit JSON null rather than left out.
            put("exit_code", r.exitCode?.let { JsonPrimitive(it) } ?: JsonNull)
            put("with_allavel_client", r.withClient?.let { JsonPrimitive(it) } ?: JsonNull)
            // The log is cut with tail(…, 80) before redaction.
            put("log_tail", SessionIdRedactor.forExport(t.tail(r.logTail, 80)))
            // The crash report keeps only its first 8000 characters before redaction; with no
            // report the field is null.
            put("crash_report", r.crashReport?.take(8000)?.let { JsonPrimitive(SessionIdRedactor.forExport(it)) } ?: JsonNull)
        }
    }
}
