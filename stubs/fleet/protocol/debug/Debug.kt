// Stands in for Fleet's API: the debugger protocol between frontend and workspace.
package fleet.protocol.debug

import fleet.api.FileAddress
import fleet.api.Location
import fleet.api.ProjectRootId
import fleet.api.RpcResult
import fleet.rpc.core.RemoteApiDescriptor
import fleet.rpc.core.RpcFlow
import fleet.util.UID
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.JsonElement

data class DebuggerId(val id: String)
data class DebugSessionId(val id: UID)
data class DebugSuspensionId(val id: UID)
data class DebugStackId(val id: UID)
data class DebugStackFrameId(val id: UID)
data class DebugVariableId(val id: UID)
data class DebugExpressionId(val id: UID)
data class DebugBreakpointId(val id: UID)

enum class DebugEvaluateContext { Repl, Watch, Hover }

enum class DebugSessionCommand { Resume, Pause, StepOver, StepInto, StepOut, Stop }

sealed interface DebugSessionState {
  data object Running : DebugSessionState
  data class Suspended(val suspensionId: DebugSuspensionId) : DebugSessionState
}

sealed interface DebugQueryFailure {
  data class Failure(val message: String?) : DebugQueryFailure
  data class SessionClosed(val sessionId: DebugSessionId) : DebugQueryFailure
  data class ConnectionFailed(val message: String?) : DebugQueryFailure
}

data class DebugStack(val id: DebugStackId, val name: String)

data class DebugStackFrame(val id: DebugStackFrameId, val name: String, val file: FileAddress?, val line: Int)

data class DebugVariablePresentation(val name: String,
                                     val value: String,
                                     val type: String?,
                                     val icon: String?,
                                     val separator: String,
                                     val interactive: Boolean)

data class DebugVariable(val id: DebugVariableId,
                         val relativeIndex: Int,
                         val childrenCount: Int?,
                         val presentation: DebugVariablePresentation,
                         val computationTimeMs: Long? = null,
                         val order: Int? = null)

interface DebugVariableAction {
  class FetchMore : DebugVariableAction
}

class DebugVariableUpdate
class ExceptionPresentation
class ExpressionInfo
class VariableActionResult

interface FleetBreakpoint {
  val id: DebugBreakpointId
}

data class LineBreakpoint(override val id: DebugBreakpointId,
                          val file: FileAddress,
                          val line: Int,
                          val enabled: Boolean = true,
                          val condition: String? = null,
                          val verified: Boolean = false) : FleetBreakpoint

data class ProcessAttachInfo(val pid: Long, val name: String)

interface DebugBackendApi {
  suspend fun connectToSession(sessionId: DebugSessionId, commandsFlow: Flow<DebugSessionCommand>): RpcResult<RpcFlow<DebugSessionState>, DebugQueryFailure>
  suspend fun listStacks(sessionId: DebugSessionId, suspensionId: DebugSuspensionId): RpcResult<List<DebugStack>, DebugQueryFailure>
  suspend fun listStackFrames(sessionId: DebugSessionId, suspensionId: DebugSuspensionId, stackId: DebugStackId): RpcResult<List<DebugStackFrame>, DebugQueryFailure>
  suspend fun listFrameVariables(sessionId: DebugSessionId, suspensionId: DebugSuspensionId, frameId: DebugStackFrameId): RpcResult<List<DebugVariable>, DebugQueryFailure>
  suspend fun listVariableChildren(sessionId: DebugSessionId, suspensionId: DebugSuspensionId, variableId: DebugVariableId, fetchMoreAction: DebugVariableAction.FetchMore?): RpcResult<List<DebugVariable>, DebugQueryFailure>
  suspend fun subscribeForVariablesUpdates(sessionId: DebugSessionId, suspensionId: DebugSuspensionId): RpcResult<RpcFlow<DebugVariableUpdate>, DebugQueryFailure>
  suspend fun collectProcessesToAttach(platform: DebuggerId): RpcResult<RpcFlow<ProcessAttachInfo>, DebugQueryFailure>
  suspend fun collectExceptions(projectId: ProjectRootId, platform: DebuggerId, pattern: String, maxItems: Int): RpcResult<List<ExceptionPresentation>, DebugQueryFailure>
  suspend fun runVariableAction(sessionId: DebugSessionId, suspensionId: DebugSuspensionId, variableId: DebugVariableId): RpcResult<VariableActionResult, DebugQueryFailure>
  suspend fun evaluate(sessionId: DebugSessionId, suspensionId: DebugSuspensionId, frameId: DebugStackFrameId, context: DebugEvaluateContext, expression: DebugExpressionId): RpcResult<DebugVariable, DebugQueryFailure>
  suspend fun evaluateText(sessionId: DebugSessionId, suspensionId: DebugSuspensionId, frameId: DebugStackFrameId, context: DebugEvaluateContext, expression: String): RpcResult<DebugVariable, DebugQueryFailure>
  suspend fun getExpressionInfo(sessionId: DebugSessionId, suspensionId: DebugSuspensionId, frameId: DebugStackFrameId, documentId: UID, offset: Long): RpcResult<ExpressionInfo, DebugQueryFailure>
  suspend fun findVariableTypeDefinition(sessionId: DebugSessionId, suspensionId: DebugSuspensionId, variableId: DebugVariableId): RpcResult<Location, DebugQueryFailure>
  suspend fun findVariableDefinition(sessionId: DebugSessionId, suspensionId: DebugSuspensionId, variableId: DebugVariableId): RpcResult<Location, DebugQueryFailure>
  suspend fun createOrUpdateExpression(expressionId: DebugExpressionId, documentId: UID, debuggerId: DebuggerId)
  suspend fun removeExpression(expressionId: DebugExpressionId)
  suspend fun getSupportedDebuggers(): Flow<List<DebuggerId>>
  suspend fun addBreakpoint(breakpoint: FleetBreakpoint): Boolean
  suspend fun updateBreakpoint(breakpoint: FleetBreakpoint)
  suspend fun removeBreakpoint(breakpointId: DebugBreakpointId)
  suspend fun startSession(platform: DebuggerId, sessionId: DebugSessionId, projectRootId: ProjectRootId, parameters: JsonElement): RpcResult<Unit, DebugQueryFailure>

  companion object : RemoteApiDescriptor<DebugBackendApi>
}
