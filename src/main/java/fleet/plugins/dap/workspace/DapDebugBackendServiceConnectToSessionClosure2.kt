/*
 * Forwards each command the frontend sends on a session's command flow to the debug adapter as the
 * matching DAP request, and logs any request the adapter rejects.
 */
package fleet.plugins.dap.workspace

import fleet.api.RpcResult
import fleet.protocol.debug.DebugSessionCommand
import fleet.protocol.debug.DebugSessionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.debug.ContinueArguments
import org.eclipse.lsp4j.debug.DisconnectArguments
import org.eclipse.lsp4j.debug.NextArguments
import org.eclipse.lsp4j.debug.PauseArguments
import org.eclipse.lsp4j.debug.StepInArguments
import org.eclipse.lsp4j.debug.StepOutArguments

internal class DapDebugBackendServiceConnectToSessionClosure2(
  private val commandsFlow: Flow<DebugSessionCommand>,
  private val session: DebugSession,
) : suspend (CoroutineScope) -> Unit {
  /**
   * Runs until commandsFlow completes; each request is awaited before the next command is taken,
   * so the adapter gets commands strictly in order.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    val dapServer = session.dapServer
    commandsFlow.collect { command ->
      // DAP commands name a thread: the stopped one, else the adapter's first
      val threadId = (session.state.value as? DebugSessionState.Suspended)?.suspensionId?.id?.id?.toIntOrNull()
                     ?: dapServer.threads().await().threads.first().id
      // Stop disconnects with terminateDebuggee, which ends the debugged program; the other five
      // act on threadId. For example, a Suspended state with suspensionId "1" gives thread 1, and
      // while the program runs the adapter's first listed thread is used.
      val future = when (command) {
        DebugSessionCommand.Resume -> dapServer.continue_(ContinueArguments().also { it.threadId = threadId })
        DebugSessionCommand.Pause -> dapServer.pause(PauseArguments().also { it.threadId = threadId })
        DebugSessionCommand.StepOver -> dapServer.next(NextArguments().also { it.threadId = threadId })
        DebugSessionCommand.StepInto -> dapServer.stepIn(StepInArguments().also { it.threadId = threadId })
        DebugSessionCommand.StepOut -> dapServer.stepOut(StepOutArguments().also { it.threadId = threadId })
        DebugSessionCommand.Stop -> dapServer.disconnect(DisconnectArguments().also { it.terminateDebuggee = true })
      }
      // The empty transform drops the response; a failure is only logged, and collecting goes on
      // with the next command.
      future.toDebugQueryResult { }.let {
        if (it is RpcResult.Failure) DapClient.log.warn { "$command failed: ${it.error}" }
      }
    }
  }
}
