/*
 * Converts a debug adapter's evaluate response into one watch-style debug variable named after the
 * evaluated expression. The start mark is captured at construction and read when invoke runs, so
 * the reported computation time spans from creating the instance to mapping the response.
 */
package fleet.plugins.dap.workspace

import fleet.api.codeinsight.DebugProtocolIcons
import fleet.protocol.debug.DebugVariable
import fleet.protocol.debug.DebugVariableId
import fleet.protocol.debug.DebugVariablePresentation
import fleet.util.UID
import kotlin.time.TimeSource
import org.eclipse.lsp4j.debug.EvaluateResponse

internal class DapDebugBackendServiceEvaluateTextClosure2(
	private val expression: String,
	private val startTime: TimeSource.Monotonic.ValueTimeMark,
) : suspend (EvaluateResponse) -> DebugVariable {
    override suspend fun invoke(response: EvaluateResponse): DebugVariable {
        // Expandable results keep the adapter's reference as their id
        val id = if (response.variablesReference > 0) {
            DebugVariableId(UID.fromString(response.variablesReference.toString()))
        } else {
            // References of zero or below get a fresh random id on each call, and the same
            // positive check below leaves such results non-interactive.
            DebugVariableId(UID.random())
        }
        return DebugVariable(
            id = id,
            relativeIndex = 0,
            childrenCount = null,
            presentation = DebugVariablePresentation(
                name = expression,
                value = response.result,
                type = response.type,
                icon = DebugProtocolIcons.watch,
                separator = " = ",
                interactive = response.variablesReference > 0,
            ),
            computationTimeMs = startTime.elapsedNow().inWholeMilliseconds,
        )
    }
}
