/*
 * Builds the adapter-confirmed version of an existing breakpoint, or null when none exists, the
 * adapter left it unverified, or it reported no line.
 */
package fleet.plugins.dap.workspace

import fleet.protocol.debug.DebugBreakpointId
import fleet.protocol.debug.LineBreakpoint
import java.util.concurrent.atomic.AtomicReference
import org.eclipse.lsp4j.debug.Breakpoint

internal class DapDebugBackendServiceSyncBreakpointsNewBreakpointClosure(private val oldBreakpoint: AtomicReference<LineBreakpoint?>, private val dapBreakpoint: Breakpoint) :
  (DebugBreakpointId, LineBreakpoint?) -> LineBreakpoint? {

  override fun invoke(id: DebugBreakpointId, breakpoint: LineBreakpoint?): LineBreakpoint? {
    // Saved before the checks so the caller can read the prior breakpoint even when null is
    // returned.
    oldBreakpoint.set(breakpoint)

    if (breakpoint == null || !dapBreakpoint.isVerified || dapBreakpoint.line == null)
      return null

    // DAP lines are 1-based, breakpoint lines are 0-based
    return breakpoint.copy(line = (dapBreakpoint.line!! - 1))
  }
}
