/*
 * Holds what the backend keeps for one adapter session: the lsp4j proxy that requests go through,
 * the adapter's capabilities, the project root, the OS name used to build paths, and the live
 * session state.
 */
package fleet.plugins.dap.workspace

import fleet.common.fs.SharedProjectRootEntity
import fleet.protocol.debug.DebugSessionState
import fleet.protocol.debug.DebuggerId
import kotlinx.coroutines.flow.MutableStateFlow
import org.eclipse.lsp4j.debug.Capabilities
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer

class DebugSession(
  val dapServer: IDebugProtocolServer,
  val serverCapabilities: Capabilities,
  val projectRootEntity: SharedProjectRootEntity,
  val os: String,
  val state: MutableStateFlow<DebugSessionState>,
  val platform: DebuggerId,
)

/**
 * Gives code running inside a session's context access to that DebugSession.
 */
interface DapClientContext {
  val debugSession: DebugSession
}
