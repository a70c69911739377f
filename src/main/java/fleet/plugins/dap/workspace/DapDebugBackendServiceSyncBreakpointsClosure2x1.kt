/*
 * Records the adapter's result for one line breakpoint in the shared store: the entity with the
 * breakpoint's id gets `newBreakpoint` if present, otherwise an unverified copy of `breakpoint`.
 */
package fleet.plugins.dap.workspace

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entities
import fleet.common.debug.DebugBreakpointEntity
import fleet.common.debug.wrap
import fleet.kernel.shared
import fleet.protocol.debug.LineBreakpoint
import fleet.util.singleOrNullOrThrow

internal class DapDebugBackendServiceSyncBreakpointsClosure2x1(private val breakpoint: LineBreakpoint, private val newBreakpoint: LineBreakpoint?) :
  (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) {
    changeScope.shared {
      // At most one entity is expected per id; when none exists the result is null and both
      // branches leave the store unchanged.
      val entity = entities(DebugBreakpointEntity.breakpointIdAttr, breakpoint.id).singleOrNullOrThrow()
      if (newBreakpoint != null) {
        entity?.let {
          set(it, DebugBreakpointEntity.debugBreakpointAttr, newBreakpoint.wrap())
        }
      }
      else {
        // No replacement from the adapter: keep the breakpoint but mark it as not verified
        entity?.let {
          set(it, DebugBreakpointEntity.debugBreakpointAttr, breakpoint.copy(verified = false).wrap())
        }
      }
    }
  }
}
