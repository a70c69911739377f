// Stands in for Fleet's API: the shared debugger entities.
package fleet.common.debug

import com.jetbrains.rhizomedb.entity
import fleet.common.debug.v2.DebugSessionParentEntity
import fleet.protocol.debug.DebugBreakpointId
import fleet.protocol.debug.DebugExpressionId
import fleet.protocol.debug.DebugSessionId
import fleet.protocol.debug.FleetBreakpoint
import fleet.util.UID

class DebugSessionEntity(val debugSessionId: DebugSessionId, val parent: DebugSessionParentEntity) {
  // the session's debug console
  val console = StringBuffer()
}

fun getDebugSessionEntity(sessionId: DebugSessionId): DebugSessionEntity? = entity(DebugSessionEntity::debugSessionId, sessionId)

class DebugConsoleDocumentEntity(val documentId: UID, val debugSessionEntity: DebugSessionEntity?) {
  companion object {
    val documentIdAttr = DebugConsoleDocumentEntity::documentId
  }
}

class DebugWatchEntity(val expressionId: DebugExpressionId, val expression: String, val order: Long) {
  companion object {
    val ExpressionIdAttr = DebugWatchEntity::expressionId
  }
}

data class WrappedBreakpoint(val breakpoint: FleetBreakpoint)

fun FleetBreakpoint.wrap() = WrappedBreakpoint(this)

class DebugBreakpointEntity(val breakpointId: DebugBreakpointId, var debugBreakpoint: WrappedBreakpoint) {
  companion object {
    val breakpointIdAttr = DebugBreakpointEntity::breakpointId
    val debugBreakpointAttr = DebugBreakpointEntity::debugBreakpoint
  }
}
