/*
 * Delivers the text of one DAP output event. It first appends the text to the stdout of the owning
 * run node, if there is one, and then always sends it to the debug session's output.
 */
package fleet.plugins.dap.workspace

import fleet.common.debug.DebugSessionEntity
import fleet.common.debug.v2.RunNodeEntityWrapper
import fleet.workspace.debug.sendOutput
import fleet.workspace.run.api.appendStdout
import fleet.workspace.run.api.getStandardOutputEntity
import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.debug.OutputEventArguments

internal class DapClientNewDapClientOutputClosure1x2(
    private val debugSessionEntity: DebugSessionEntity,
    private val args: OutputEventArguments,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Also mirror the output into the run node's stdout when the session belongs to one
        (debugSessionEntity.parent as? RunNodeEntityWrapper)?.runNodeEntity?.let { entity ->
            getStandardOutputEntity(entity)
        }?.let { stdout -> appendStdout(stdout, args.output) }

        // This runs even when the mirroring above was skipped because the parent is not a run node
        // wrapper or no stdout entity was found.
        sendOutput(debugSessionEntity, args.output)
    }
}
