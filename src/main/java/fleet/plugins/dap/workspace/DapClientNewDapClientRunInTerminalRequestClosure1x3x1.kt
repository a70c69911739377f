/*
 * Builds a DapTerminalRequestEntity in the shared scope from a runInTerminal request, storing the
 * debug session, working directory, title, argument list, optional user and environment.
 */
package fleet.plugins.dap.workspace

import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.FileAddress
import fleet.common.debug.DebugSessionEntity
import fleet.common.user.UserEntity
import fleet.kernel.shared
import fleet.plugins.dap.common.impl.DapTerminalRequestEntity
import org.eclipse.lsp4j.debug.RunInTerminalRequestArguments

internal class DapClientNewDapClientRunInTerminalRequestClosure1x3x1(
  private val debugSessionEntity: DebugSessionEntity,
  private val cwd: FileAddress,
  private val title: String,
  private val args: RunInTerminalRequestArguments,
  private val user: UserEntity?,
) : (ChangeScope) -> DapTerminalRequestEntity {
  override fun invoke(changeScope: ChangeScope): DapTerminalRequestEntity {
    // The entity is created inside the shared block, which is passed as the constructor's first
    // argument.
    return changeScope.shared {
      DapTerminalRequestEntity(
        this,
        debugSessionEntity,
        cwd,
        title,
        args.args.toList(),
        user,
        args.env ?: emptyMap(),
      )
    }
  }
}
