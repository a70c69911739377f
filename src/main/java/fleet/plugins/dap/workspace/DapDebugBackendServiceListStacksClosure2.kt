/*
 * Converts the adapter's thread list into Fleet stacks, with the stopped thread first.
 */
package fleet.plugins.dap.workspace

import fleet.protocol.debug.DebugStack
import fleet.protocol.debug.DebugStackId
import fleet.protocol.debug.DebugSuspensionId
import fleet.util.UID
import org.eclipse.lsp4j.debug.ThreadsResponse

internal class DapDebugBackendServiceListStacksClosure2(
  private val suspensionId: DebugSuspensionId,
) : suspend (ThreadsResponse) -> List<DebugStack> {
  /**
   * Sorting on a Boolean puts true first and is stable, so the other threads keep the adapter's
   * order: threads 1, 2, 3 with thread 2 stopped give 2, 1, 3.
   */
  override suspend fun invoke(response: ThreadsResponse): List<DebugStack> =
    response.threads.map { thread ->
      DebugStack(id = DebugStackId(UID.fromString(thread.id.toString())), name = thread.name)
    }.sortedByDescending { it.id.id == suspensionId.id } // the stopped thread first
}
