/*
 * Function object that deletes the captured debug session entity inside a shared change when
 * invoked.
 */
package fleet.plugins.dap.workspace

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.takeIfExists
import fleet.common.debug.DebugSessionEntity
import fleet.kernel.shared

internal class DapClientNewDapClientTerminatedClosure1x1(private val debugSessionEntity: DebugSessionEntity) : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) {
    changeScope.shared {
      // Deletion only happens while the entity still exists, so a repeated call does nothing.
      debugSessionEntity.takeIfExists()?.let { delete(it) }
    }
  }
}
