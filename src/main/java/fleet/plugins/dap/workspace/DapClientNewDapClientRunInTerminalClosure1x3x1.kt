/*
 * Runs a command requested by a debug adapter in a pty and answers the request with a process ID.
 * A child coroutine waits for process info while the command executes. Once execution returns and
 * a short pause passes, the future fails if no PID was reported.
 */
package fleet.plugins.dap.workspace

import fleet.api.FileAddress
import fleet.util.async.use
import fleet.workspace.run.api.pty.PtyOutputCollector
import fleet.workspace.run.api.pty.execWithPty
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.debug.RunInTerminalRequestArguments
import org.eclipse.lsp4j.debug.RunInTerminalResponse
import java.util.concurrent.CompletableFuture

internal class DapClientNewDapClientRunInTerminalClosure1x3x1(
  private val completableFuture: CompletableFuture<RunInTerminalResponse>,
  private val requestArgs: RunInTerminalRequestArguments,
  private val cwd: FileAddress,
) : suspend (PtyOutputCollector) -> Unit {
  override suspend fun invoke(ptyOutput: PtyOutputCollector) {
    val firstPidJob = ptyOutput.launch {
      // completes the response with the PID of the first reported process
      val response = RunInTerminalResponse()
      // Suspends until the first non-empty process list appears, then takes the PID of that list's
      // first entry.
      val firstPid = ptyOutput.processInfo.first { it.isNotEmpty() }.first().pid
      response.processId = firstPid
      completableFuture.complete(response)
    }

    firstPidJob.use {
      val childJob = Job()
      // The first argument is the executable and the rest are its arguments, so an empty argument
      // list throws here.
      val command = requestArgs.args.first()
      val arguments = requestArgs.args.drop(1)
      ptyOutput.execWithPty(command, arguments, cwd, requestArgs.env ?: emptyMap(), childJob)
      // short pause after the process has finished
      delay(500)
    }

    // Ensures the caller's future always finishes, even when the process never reported a PID.
    if (!completableFuture.isDone) {
      completableFuture.completeExceptionally(Exception("Failed to obtain PID"))
    }

  }
}
