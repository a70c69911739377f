/*
 * Handles a DAP runInTerminal request by starting the requested command and completing the given
 * future with the process id or an error. When a parent output id exists and its semaphore can be
 * taken without waiting, the command runs through withPTYOutput on the parent launch's output, and
 * the future is passed to that closure. Otherwise a terminal request entity is created inside a
 * change transaction, its process info is awaited, and a second change then handles the request.
 * Any throwable fails the future if it is still pending and is then rethrown.
 */
package fleet.plugins.dap.workspace

import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.common.debug.DebugSessionEntity
import fleet.common.debug.v2.AdhocDebugSessionEntity
import fleet.common.debug.v2.LaunchStepEntityWrapper
import fleet.common.debug.v2.RunNodeEntityWrapper
import fleet.common.run.api.getRoot
import fleet.common.run.api.requestEntity
import fleet.kernel.change
import fleet.util.UID
import fleet.workspace.run.api.pty.withPTYOutput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withTimeoutOrNull
import org.eclipse.lsp4j.debug.RunInTerminalRequestArguments
import org.eclipse.lsp4j.debug.RunInTerminalResponse
import java.util.concurrent.CompletableFuture

internal class DapClientNewDapClientRunInTerminalClosure1x3(private val client: DapClientContext,
                                                            private val args: RunInTerminalRequestArguments,
                                                            private val parentOutput: UID?,
                                                            private val parentOutputSemaphore: Semaphore,
                                                            private val debugSessionEntity: DebugSessionEntity,
                                                            private val completableFuture: CompletableFuture<RunInTerminalResponse>) : suspend (CoroutineScope) -> Any? {
  override suspend fun invoke(scope: CoroutineScope): Any? {
    try {
      val rootFileAddress = client.debugSession.projectRootEntity.fileAddress
      // A null or blank cwd falls back to the project root; any other value is resolved on the
      // root's host using the session's OS.
      val cwd = args.cwd?.takeIf { it.isNotBlank() }?.let { FileAddress(rootFileAddress.hostId, ProtocolPath.of(it, client.debugSession.os)) }
                ?: rootFileAddress

      // Reuse the parent launch's PTY output while it is free, otherwise request a separate terminal
      return if (parentOutput != null && parentOutputSemaphore.tryAcquire()) {
        try {
          // This branch requires the parent to be a LaunchStepEntityWrapper; any other parent
          // makes the cast throw, and the outer catch then fails the future.
          val parentOutputEntity = debugSessionEntity.parent as LaunchStepEntityWrapper
          withPTYOutput(
            parentOutput,
            parentOutputEntity.launchStepEntity.launchEntity,
            parentOutputEntity.launchStepEntity.launchEntity.initiator,
            DapClientNewDapClientRunInTerminalClosure1x3x1(completableFuture, args, cwd))
        } finally {
          // Releasing in finally keeps a failing run from leaving the parent output held for later
          // requests.
          parentOutputSemaphore.release()
        }

        Unit
      }
      else {
        // Without a title, args ["node", "app.js"] give "DAP: node app.js".
        val title = args.title ?: ("DAP: " + args.args.joinToString(" "))
        val requestor = when (val wrapper = debugSessionEntity.parent) {
          is RunNodeEntityWrapper -> requestEntity(wrapper.runNodeEntity.getRoot())?.requestor
          is LaunchStepEntityWrapper -> wrapper.launchStepEntity.launchEntity.initiator
          is AdhocDebugSessionEntity -> null
        }
        val terminalRequest = change(DapClientNewDapClientRunInTerminalRequestClosure1x3x1(debugSessionEntity, cwd, title, args, requestor))
        try {
          // Waits up to 30 seconds for the process info; a null result means the wait timed out.
          val processInfo = withTimeoutOrNull(30_000L, DapClientNewDapClientRunInTerminalProcessInfoClosure1x3x1(terminalRequest))

          if (processInfo == null) {
            DapClient.log.warn {
              "waiting for process $args timed out"
            }
            completableFuture.completeExceptionally(Exception("Waiting for process info timed out"))
          }
          else {
            completableFuture.complete(RunInTerminalResponse().apply {
              processId = processInfo.pid
            })
          }
        }
        finally {
          // This runs in finally, so the terminal request is handled on success, on timeout and on
          // failure.
          change(DapClientNewDapClientRunInTerminalClosure1x3x4(terminalRequest))
        }
      }
    }
    catch (t: Throwable) {
      // The future may already be completed, for example on the timeout path, so it is failed only
      // if still pending; rethrowing passes the error on to the caller.
      if (!completableFuture.isDone) {
        completableFuture.completeExceptionally(t)
      }
      throw t
    }
  }
}
