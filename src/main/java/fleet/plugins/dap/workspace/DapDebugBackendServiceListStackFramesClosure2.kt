/*
 * Converts a DAP stack trace into Fleet stack frames, placing source paths on the project root's
 * host with the session's OS path rules.
 */
package fleet.plugins.dap.workspace

import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.protocol.debug.DebugStackFrame
import fleet.protocol.debug.DebugStackFrameId
import fleet.util.UID
import org.eclipse.lsp4j.debug.StackTraceResponse

internal class DapDebugBackendServiceListStackFramesClosure2(
  private val session: DebugSession,
) : suspend (StackTraceResponse) -> List<DebugStackFrame> {
  override suspend fun invoke(response: StackTraceResponse): List<DebugStackFrame> {
    val hostId = session.projectRootEntity.fileAddress.hostId
    return response.stackFrames.map { frame ->
      DebugStackFrame(
        id = DebugStackFrameId(UID.fromString(frame.id.toString())),
        name = frame.name,
        file = frame.source?.path?.let { FileAddress(hostId, ProtocolPath.of(it, session.os)) },
        // DAP lines are 1-based, Fleet's are 0-based
        line = frame.line - 1,
      )
    }
  }
}
