/*
 * Removes one captured terminal request entity when it is invoked as a function taking a change
 * scope.
 */
package fleet.plugins.dap.workspace

import com.jetbrains.rhizomedb.ChangeScope
import fleet.kernel.shared
import fleet.plugins.dap.common.impl.DapTerminalRequestEntity

internal class DapClientNewDapClientRunInTerminalClosure1x3x4(private val request: DapTerminalRequestEntity) : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) {
    // The deletion runs inside the change scope's shared block.
    changeScope.shared {
      delete(request)
    }
  }
}
