/*
 * Turns a list of pty commands into a flow that emits them in list order to each collector.
 */
package fleet.plugins.dap.workspace

import fleet.common.run.api.PtyCommand
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow

internal class DapClientNewDapClientRunInTerminalProcessInfoClosure1x3x1x1 : suspend (List<PtyCommand>) -> Flow<PtyCommand> {
  override suspend fun invoke(commands: List<PtyCommand>): Flow<PtyCommand> = commands.asFlow()
}
