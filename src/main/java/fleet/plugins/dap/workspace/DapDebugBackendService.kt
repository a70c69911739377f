/*
 * Bridges the editor's debugger RPC API to external debug adapters that speak the Debug Adapter
 * Protocol, using lsp4j's launcher and server proxy. startSession launches the adapter process,
 * runs the protocol handshake in launchDebugSession and only then registers the session, so every
 * query method first looks the session up by id and fails with SessionClosed when it is absent.
 * Line breakpoints live in one map shared by all sessions; each add, update or removal resends the
 * whole file's list to every session whose project root contains that file. Adapter futures are
 * turned into RpcResult values by toDebugQueryResult.
 */
package fleet.plugins.dap.workspace

import andel.text.charSequence
import andel.text.textLineAtOffset

import com.jetbrains.rhizomedb.entity

import fleet.api.FileAddress
import fleet.api.FileDescriptor
import fleet.api.Location
import fleet.api.ProjectRootId
import fleet.api.RpcResult
import fleet.api.SourcePosition
import fleet.api.name
import fleet.api.startsWith
import fleet.api.toRpcResult
import fleet.common.debug.DebugWatchEntity
import fleet.common.debug.getDebugSessionEntity
import fleet.common.document.editors
import fleet.common.document.lookupDocument
import fleet.common.document.multiCaretEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.change
import fleet.kernel.saga
import fleet.kernel.waitFor
import fleet.kernel.plugins.PluginScope
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.query
import fleet.multiplatform.shims.ConcurrentHashMap
import fleet.plugins.dap.common.api.RequestType
import fleet.plugins.dap.common.api.StartSessionParameters
import fleet.protocol.code.completion.CompletionEventChunk
import fleet.protocol.debug.DebugBackendApi
import fleet.protocol.debug.DebugBreakpointId
import fleet.protocol.debug.DebugEvaluateContext
import fleet.protocol.debug.DebugExpressionId
import fleet.protocol.debug.DebugQueryFailure
import fleet.protocol.debug.DebugSessionCommand
import fleet.protocol.debug.DebugSessionId
import fleet.protocol.debug.DebugSessionState
import fleet.protocol.debug.DebugStack
import fleet.protocol.debug.DebugStackFrame
import fleet.protocol.debug.DebugStackFrameId
import fleet.protocol.debug.DebugStackId
import fleet.protocol.debug.DebugSuspensionId
import fleet.protocol.debug.DebugVariable
import fleet.protocol.debug.DebugVariableAction
import fleet.protocol.debug.DebugVariableId
import fleet.protocol.debug.DebugVariableUpdate
import fleet.protocol.debug.DebuggerId
import fleet.protocol.debug.ExceptionPresentation
import fleet.protocol.debug.ExpressionInfo
import fleet.protocol.debug.FleetBreakpoint
import fleet.protocol.debug.LineBreakpoint
import fleet.protocol.debug.ProcessAttachInfo
import fleet.protocol.debug.VariableActionResult
import fleet.rpc.core.RpcFlow
import fleet.rpc.core.toRpc
import fleet.util.UID
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

import java.util.concurrent.atomic.AtomicReference

import kotlin.time.TimeSource

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

import org.eclipse.lsp4j.debug.Breakpoint
import org.eclipse.lsp4j.debug.Capabilities
import org.eclipse.lsp4j.debug.CompletionsArguments
import org.eclipse.lsp4j.debug.ConfigurationDoneArguments
import org.eclipse.lsp4j.debug.EvaluateArguments
import org.eclipse.lsp4j.debug.InitializeRequestArguments
import org.eclipse.lsp4j.debug.OutputEventArguments
import org.eclipse.lsp4j.debug.ScopesArguments
import org.eclipse.lsp4j.debug.SetBreakpointsArguments
import org.eclipse.lsp4j.debug.SetDataBreakpointsArguments
import org.eclipse.lsp4j.debug.SetFunctionBreakpointsArguments
import org.eclipse.lsp4j.debug.SetInstructionBreakpointsArguments
import org.eclipse.lsp4j.debug.Source
import org.eclipse.lsp4j.debug.SourceBreakpoint
import org.eclipse.lsp4j.debug.StackTraceArguments
import org.eclipse.lsp4j.debug.TerminatedEventArguments
import org.eclipse.lsp4j.debug.VariablesArguments
import org.eclipse.lsp4j.debug.launch.DSPLauncher
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer

/**
 * Two concurrent maps form the shared state: breakpoints outlive sessions so that a later
 * startSession can replay them, and sessions holds only adapters whose handshake finished.
 */
class DapDebugBackendService(private val pluginScope: PluginScope) : DebugBackendApi {
  /**
   * Holds only LineBreakpoint values, keyed by their id; other breakpoint kinds are rejected
   * before they reach the map. Entries are stored even when no session is running.
   */
  private val breakpoints: ConcurrentHashMap<DebugBreakpointId, LineBreakpoint> = ConcurrentHashMap()
  /**
   * An entry is added at the end of a successful startSession and removed by the cleanup saga
   * started there, so a session that is still launching or has ended is not found.
   */
  private val sessions: ConcurrentHashMap<DebugSessionId, DebugSession> = ConcurrentHashMap()

  companion object {
    val log: KLogger = KLoggers.logger(DapDebugBackendService::class)
  }

  /**
   * Returns the session's state flow right away; the saga started in pluginScope consumes
   * commandsFlow for this session and keeps running after this call has returned.
   */
  override suspend fun connectToSession(
    sessionId: DebugSessionId,
    commandsFlow: Flow<DebugSessionCommand>
  ): RpcResult<RpcFlow<DebugSessionState>, DebugQueryFailure> {
    log.trace("connectToSession")
    // Ids of sessions still in their handshake also land here, because registration happens only
    // after launchDebugSession succeeds.
    val session = sessions[sessionId] ?: return RpcResult.failure(DebugQueryFailure.SessionClosed(sessionId))
    pluginScope.saga {
      DapDebugBackendServiceConnectToSessionClosure2(commandsFlow, session).invoke(this)
    }
    return RpcResult.success(session.state.toRpc())
  }

  override suspend fun listStacks(
    sessionId: DebugSessionId,
    suspensionId: DebugSuspensionId
  ): RpcResult<List<DebugStack>, DebugQueryFailure> {
    log.trace("listStacks")
    val session = sessions[sessionId] ?: return RpcResult.failure(DebugQueryFailure.SessionClosed(sessionId))
    // Stacks are mapped from DAP threads, so the thread list of the whole debuggee is requested;
    // suspensionId is not sent to the adapter and is only handed to the result conversion.
    val future = session.dapServer.threads()
    return future.toDebugQueryResult(DapDebugBackendServiceListStacksClosure2(suspensionId))
  }

  override suspend fun listStackFrames(
    sessionId: DebugSessionId,
    suspensionId: DebugSuspensionId,
    stackId: DebugStackId
  ): RpcResult<List<DebugStackFrame>, DebugQueryFailure> {
    log.trace("listStackFrames")
    val session = sessions[sessionId] ?: return RpcResult.failure(DebugQueryFailure.SessionClosed(sessionId))
    // The stack id becomes the DAP threadId, so an id for which getId yields null fails the call
    // without contacting the adapter.
    val stackIdInt =
      stackId.getId() ?: return RpcResult.failure(DebugQueryFailure.Failure("stackId `${stackId.id.id}` is not integer"))
    // Only threadId is set; with startFrame and levels left unset, DAP asks the adapter for all
    // frames of the thread.
    val args = StackTraceArguments().also {
      it.threadId = stackIdInt
    }
    val future = session.dapServer.stackTrace(args)
    return future.toDebugQueryResult(DapDebugBackendServiceListStackFramesClosure2(session))
  }

  override suspend fun listFrameVariables(
    sessionId: DebugSessionId,
    suspensionId: DebugSuspensionId,
    frameId: DebugStackFrameId
  ): RpcResult<List<DebugVariable>, DebugQueryFailure> {
    log.trace("listFrameVariables")
    val session = sessions[sessionId] ?: return RpcResult.failure(DebugQueryFailure.SessionClosed(sessionId))
    val frameIdInt =
      frameId.getId() ?: return RpcResult.failure(DebugQueryFailure.Failure("frameId `${frameId.id.id}` is not integer"))
    // The top level of a frame's variables is its list of DAP scopes; the variables inside each
    // scope are fetched later through listVariableChildren.
    val args = ScopesArguments().also {
      it.frameId = frameIdInt
    }
    val future = session.dapServer.scopes(args)
    return future.toDebugQueryResult(DapDebugBackendServiceListFrameVariablesClosure2())
  }

  override suspend fun listVariableChildren(
    sessionId: DebugSessionId,
    suspensionId: DebugSuspensionId,
    variableId: DebugVariableId,
    fetchMoreAction: DebugVariableAction.FetchMore?
  ): RpcResult<List<DebugVariable>, DebugQueryFailure> {
    log.trace("listVariableChildren")
    val session = sessions[sessionId] ?: return RpcResult.failure(DebugQueryFailure.SessionClosed(sessionId))
    val args = VariablesArguments().also {
      // The variable id is used directly as the DAP variablesReference. fetchMoreAction is not
      // read, which matches supportsVariablePaging = false sent in initialize.
      it.variablesReference = variableId.id.id.toInt()
    }
    val future = session.dapServer.variables(args)
    return future.toDebugQueryResult(DapDebugBackendServiceListVariableChildrenClosure2())
  }

  override suspend fun subscribeForVariablesUpdates(
    sessionId: DebugSessionId,
    suspensionId: DebugSuspensionId
  ): RpcResult<RpcFlow<DebugVariableUpdate>, DebugQueryFailure> {
    log.trace("subscribeForVariablesPresentationUpdates")
    return RpcResult.failure(DebugQueryFailure.Failure("Not implemented"))
  }

  override suspend fun collectProcessesToAttach(platform: DebuggerId): RpcResult<RpcFlow<ProcessAttachInfo>, DebugQueryFailure> {
    log.trace("collectProcessesToAttach")
    val dapDebugger = getDapDebugger(platform)
                        ?: return RpcResult.failure(DebugQueryFailure.Failure("$platform debugging is not supported"))
    // The debugger reports its attachable processes as a result; on success the list becomes an
    // RPC flow that emits each process in turn, and a failure is converted by toRpcResult.
    val processesToAttach = dapDebugger.getProcessesToAttach()
    return processesToAttach.map { it.asFlow().toRpc() }
      .toRpcResult(DapDebugBackendServiceCollectProcessesToAttachClosure3)
  }

  override suspend fun collectExceptions(
    projectId: ProjectRootId,
    platform: DebuggerId,
    pattern: String,
    maxItems: Int
  ): RpcResult<List<ExceptionPresentation>, DebugQueryFailure> {
    log.trace("collectExceptions")
    return RpcResult.failure(DebugQueryFailure.Failure("Not implemented"))
  }

  override suspend fun runVariableAction(
    sessionId: DebugSessionId,
    suspensionId: DebugSuspensionId,
    variableId: DebugVariableId
  ): RpcResult<VariableActionResult, DebugQueryFailure> {
    log.trace("runVariableAction")
    return RpcResult.failure(DebugQueryFailure.Failure("Not implemented"))
  }

  override suspend fun evaluate(
    sessionId: DebugSessionId,
    suspensionId: DebugSuspensionId,
    frameId: DebugStackFrameId,
    context: DebugEvaluateContext,
    expression: DebugExpressionId
  ): RpcResult<DebugVariable, DebugQueryFailure> {
    log.trace("evaluate")
    // The watch entity supplies both the expression text and its display order; without it nothing
    // is sent to the adapter.
    val debugWatch = entity(DebugWatchEntity.ExpressionIdAttr, expression)
                     ?: return RpcResult.failure(DebugQueryFailure.Failure("Failed to retrieve DebugWatchEntity with id $expression"))
    return when (val evalResult = evaluateText(sessionId, suspensionId, frameId, context, debugWatch.expression)) {
      is RpcResult.Success -> {
        // Only the order is overwritten, with the watch's order converted to Int, so watches keep
        // their position in the view whatever the adapter returns.
        RpcResult.success(evalResult.value.copy(order = debugWatch.order.toInt()))
      }
      is RpcResult.Failure -> RpcResult.failure(evalResult.error)
    }
  }

  override suspend fun evaluateText(
    sessionId: DebugSessionId,
    suspensionId: DebugSuspensionId,
    frameId: DebugStackFrameId,
    context: DebugEvaluateContext,
    expression: String
  ): RpcResult<DebugVariable, DebugQueryFailure> {
    log.trace("evaluateText")
    val session = sessions[sessionId] ?: return RpcResult.failure(DebugQueryFailure.SessionClosed(sessionId))
    val id: Int =
      frameId.getId() ?: return RpcResult.failure(DebugQueryFailure.Failure("frameId `${frameId.id.id}` is not integer"))
    // DAP evaluate takes a context string. Hover falls back to "watch" unless the adapter's
    // capabilities report supportsEvaluateForHovers as true; a null value counts as unsupported.
    val contextString = when (context) {
      DebugEvaluateContext.Repl -> "repl"
      DebugEvaluateContext.Watch -> "watch"
      DebugEvaluateContext.Hover ->
        if (session.serverCapabilities.supportsEvaluateForHovers == true) "hover" else "watch"
    }
    val args = EvaluateArguments().also {
      it.expression = expression
      it.frameId = id
      it.context = contextString
    }
    // The monotonic mark is taken just before the request is sent and is handed, with the
    // expression, to the result conversion.
    val start = TimeSource.Monotonic.markNow()
    val future = session.dapServer.evaluate(args)
    return future.toDebugQueryResult(DapDebugBackendServiceEvaluateTextClosure2(expression, start))
  }

  override suspend fun getExpressionInfo(
    sessionId: DebugSessionId,
    suspensionId: DebugSuspensionId,
    frameId: DebugStackFrameId,
    documentId: UID,
    offset: Long
  ): RpcResult<ExpressionInfo, DebugQueryFailure> {
    log.trace("getExpressionInfo")
    return RpcResult.failure(DebugQueryFailure.Failure("Not implemented"))
  }

  override suspend fun findVariableTypeDefinition(
    sessionId: DebugSessionId,
    suspensionId: DebugSuspensionId,
    variableId: DebugVariableId
  ): RpcResult<Location, DebugQueryFailure> {
    log.trace("findVariableTypeDefinition")
    return RpcResult.failure(DebugQueryFailure.Failure("Not implemented"))
  }

  override suspend fun findVariableDefinition(
    sessionId: DebugSessionId,
    suspensionId: DebugSuspensionId,
    variableId: DebugVariableId
  ): RpcResult<Location, DebugQueryFailure> {
    log.trace("findVariableDefinition")
    return RpcResult.failure(DebugQueryFailure.Failure("Not implemented"))
  }

  override suspend fun createOrUpdateExpression(expressionId: DebugExpressionId, documentId: UID, debuggerId: DebuggerId) {
    log.trace("createOrUpdateExpression")
  }

  override suspend fun removeExpression(expressionId: DebugExpressionId) {
    log.trace("removeExpression")
  }

  override suspend fun getSupportedDebuggers(): Flow<List<DebuggerId>> {
    log.trace("getSupportedDebuggers")
    return query(DapDebugBackendServiceGetSupportedDebuggersClosure2).asValuesFlow()
  }

  /**
   * Any breakpoint kind other than LineBreakpoint is refused with false and never stored or sent.
   */
  override suspend fun addBreakpoint(breakpoint: FleetBreakpoint): Boolean {
    log.trace("addBreakpoint")
    if (breakpoint !is LineBreakpoint) {
      return false
    }
    breakpoints[breakpoint.id] = breakpoint
    // DAP setBreakpoints replaces every breakpoint of a source, so the whole list for this file is
    // sent rather than only the new entry.
    updateBreakpointsInFile(breakpoint.file)
    return true
  }

  /**
   * Works like addBreakpoint, including inserting ids that were not yet known, but gives no result
   * for unsupported kinds.
   */
  override suspend fun updateBreakpoint(breakpoint: FleetBreakpoint) {
    log.trace("updateBreakpoint")
    if (breakpoint !is LineBreakpoint) {
      return
    }
    breakpoints[breakpoint.id] = breakpoint
    updateBreakpointsInFile(breakpoint.file)
  }

  override suspend fun removeBreakpoint(breakpointId: DebugBreakpointId) {
    log.trace("removeBreakpoint")
    // An unknown id returns without contacting any adapter.
    val breakpoint = breakpoints.remove(breakpointId) ?: return
    // reapply the remaining breakpoints in the file
    updateBreakpointsInFile(breakpoint.file)
  }

  override suspend fun startSession(
    platform: DebuggerId,
    sessionId: DebugSessionId,
    projectRootId: ProjectRootId,
    parameters: JsonElement
  ): RpcResult<Unit, DebugQueryFailure> {
    log.trace { "startSession, args: $parameters" }
    // The order matters: project root and debugger are resolved first, then the adapter process is
    // launched, then the DAP client and cleanup saga are created, and the session is registered
    // last.
    val sharedProjectRootEntity = entity(SharedProjectRootEntity.IdAttr, projectRootId)
                                ?: return RpcResult.failure(DebugQueryFailure.Failure(
      "Failed to retrieve SharedProjectRootEntity with id ${projectRootId.uid.id}"))
    val dapDebugger = getDapDebugger(platform)
                        ?: return RpcResult.failure(DebugQueryFailure.Failure("$platform debugging is not supported"))
    val debuggerSession =
      dapDebugger.launchDebuggerSession(sharedProjectRootEntity).onFailure {
        return RpcResult.failure(DebugQueryFailure.ConnectionFailed(it.message))
      }.getOrThrow()
    // Every session begins in the Running state; this flow is what connectToSession later exposes.
    val stateFlow = MutableStateFlow<DebugSessionState>(DebugSessionState.Running)
    val debugSessionEntity = getDebugSessionEntity(sessionId)
    if (debugSessionEntity == null) {
      return RpcResult.failure(DebugQueryFailure.Failure("Failed to retrieve DebugSessionEntity with id ${sessionId.id.id}"))
    }
    val startSessionParameters = Json.decodeFromJsonElement(StartSessionParameters.serializer(), parameters)
    // The DAP client must exist before the handshake, yet the DebugSession can be built only after
    // it; the deferred lets the client be created now and receive the session once it is
    // completed.
    val debugSessionDeferred = CompletableDeferred<DebugSession>()
    val dapClient = newDapClient(debugSessionEntity, debugSessionDeferred, pluginScope, startSessionParameters.parentOutput)
    // The saga waits for a condition on the session entity, then drops the session, tells the
    // client the debuggee terminated and stops the adapter process. It is started before the
    // launch, so the cleanup covers a session still in its handshake.
    pluginScope.saga {
      waitFor(DapDebugBackendServiceStartSessionClosure3x1(debugSessionEntity))
      sessions.remove(sessionId)
      dapClient.terminated(TerminatedEventArguments())
      debuggerSession.stop()
    }
    // Exceptions from the handshake, including a dapParametersJson that is not a JSON object, are
    // reported to the client as an output event followed by a terminated event, logged, and
    // returned as a Failure.
    try {
      val rootFileAddress = sharedProjectRootEntity.fileAddress
      when (val e = launchDebugSession(debuggerSession, startSessionParameters, dapClient, rootFileAddress)) {
        is RpcResult.Failure -> return RpcResult.failure(e.error)
        is RpcResult.Success -> {
          val (dapServer, dapServerCapabilities) = e.value
          val debugSession = DebugSession(dapServer, dapServerCapabilities, sharedProjectRootEntity,
                                          rootFileAddress.path.os, stateFlow, platform)
          // The deferred is completed before the session enters the map, so the client holds its
          // session before any query can reach it by id.
          debugSessionDeferred.complete(debugSession)
          sessions[sessionId] = debugSession
          return RpcResult.success(Unit)
        }
      }
    }
    catch (e: Exception) {
      e.message?.let {
        val outputArgs = OutputEventArguments()
        outputArgs.output = it
        dapClient.output(outputArgs)
      }
      dapClient.terminated(TerminatedEventArguments())
      log.error(e) { "Failed to launch debug session" }
      return RpcResult.failure(DebugQueryFailure.Failure(e.message))
    }
  }

  /**
   * Returns null when the session is missing, the adapter lacks supportsCompletionsRequest, or the
   * document is not found, and an empty flow when no editor or primary caret exists. The request
   * uses the primary caret of the first editor, not sourcePosition, which is only passed to the
   * result conversion.
   */
  internal suspend fun getCompletions(
    document: FileDescriptor.Document,
    sourcePosition: SourcePosition,
    debugSessionId: DebugSessionId
  ): RpcFlow<CompletionEventChunk>? {
    val session = sessions[debugSessionId] ?: return null
    if (session.serverCapabilities.supportsCompletionsRequest != true) return null
    val documentEntity = lookupDocument(document) ?: return null
    val editor = documentEntity.editors.firstOrNull() ?: return RpcFlow.empty()
    val caret = editor.multiCaretEntity?.let { it.multiCaretData.caretsById[it.primaryCaretId] } ?: return RpcFlow.empty()

    val textLine = documentEntity.text.view().textLineAtOffset(caret.offset.toInt())
    val line: Long = textLine.lineNumber + 1L
    val column: Long = caret.offset - textLine.fromChar + 1
    val args = CompletionsArguments().also {
      // The adapter receives the document's full text, not just the current line.
      it.text = documentEntity.text.view().charSequence().toString()
      it.column = column.toInt()
      it.line = line.toInt()
    }
    val future = session.dapServer.completions(args)
    // getOrNull turns any adapter failure into null instead of an error.
    return future.toDebugQueryResult(DapDebugBackendServiceGetCompletionsClosure2(sourcePosition, column)).getOrNull()
  }

  /**
   * Disabled breakpoints stay in the list here and are dropped by setBreakpoints. When the last
   * breakpoint of a file is removed the list is empty, which clears that file in each adapter.
   * Failures from setBreakpoints are ignored.
   */
  private suspend fun updateBreakpointsInFile(fileAddress: FileAddress) {
    val sameFileBreakpoints = this.breakpoints.values.filter { it.file == fileAddress }

    // A session receives the file only if the file's address starts with the session's project
    // root address, so files outside every root reach no adapter.
    val currentSessions = sessions.filter { fileAddress.startsWith(it.value.projectRootEntity.fileAddress) }

    for ((_, session) in currentSessions) {
      setBreakpoints(session.dapServer, fileAddress, sameFileBreakpoints)
    }
  }

  /**
   * Runs the DAP startup order: initialize, then launch or attach, then wait for the adapter's
   * initialized event, then the configuration requests and finally configurationDone. Any failing
   * step returns its error.
   */
  private suspend fun launchDebugSession(
    debuggerSession: DebuggerSession,
    startSessionParameters: StartSessionParameters,
    dapClient: DapClientNewDapClientClosure,
    rootFileAddress: FileAddress,
  ): RpcResult<Pair<IDebugProtocolServer, Capabilities>, DebugQueryFailure> {
    // The launcher connects the client to the adapter process's streams; startListening begins
    // reading adapter messages in the background, which must happen before the first request is
    // sent.
    val launcher = DSPLauncher.createClientLauncher(dapClient, debuggerSession.inputStream, debuggerSession.outputStream)
    launcher.startListening()
    val dapServer = launcher.remoteProxy
    // These flags tell the adapter what the client handles; lines and columns start at 1, which is
    // why setBreakpoints and getCompletions add 1 to their 0-based values.
    val args = InitializeRequestArguments().also {
      it.clientID = "fleet"
      it.clientName = "JetBrains Fleet"
      it.adapterID = startSessionParameters.adapterId
      it.supportsVariableType = true
      it.supportsVariablePaging = false
      it.supportsRunInTerminalRequest = true
      it.supportsMemoryReferences = false
      it.supportsProgressReporting = true
      it.supportsInvalidatedEvent = false
      it.supportsMemoryEvent = false
      it.supportsArgsCanBeInterpretedByShell = false
      it.supportsStartDebuggingRequest = false
      it.pathFormat = "path"
      it.linesStartAt1 = true
      it.columnsStartAt1 = true
    }
    log.trace { "Arguments: $args" }
    dapServer.initialize(args).toDebugQueryResult(DapDebugBackendServiceLaunchDebugSessionCapabilitiesClosure()).let {
      if (it is RpcResult.Failure) {
        return RpcResult.failure(it.error)
      }
      val capabilities = (it as RpcResult.Success).value
      log.trace { "Capabilities: $capabilities" }
      // The launch or attach arguments come from dapParametersJson. It must parse to a JSON
      // object, and each value is converted by deserializeJsonElement before being sent.
      val dapParameters = Json.parseToJsonElement(startSessionParameters.dapParametersJson)
      val args = dapParameters.jsonObject.mapValues { (_, value) -> deserializeJsonElement(value) }
      when (startSessionParameters.requestType) {
        // The launch or attach response is not awaited here; progress continues once the adapter
        // sends its initialized event.
        RequestType.Launch -> dapServer.launch(args)
        RequestType.Attach -> dapServer.attach(args)
      }
      dapClient.initializedEvent.await()
      // Function, instruction and data breakpoints are each sent as an empty array, so none of
      // those kinds is set. A failing reply aborts the handshake.
      SetFunctionBreakpointsArguments().also { it.breakpoints = emptyArray() }.let {
        dapServer.setFunctionBreakpoints(it).toDebugQueryResult(DapDebugBackendServiceLaunchDebugSessionClosure6()).let { r ->
          if (r is RpcResult.Failure) {
            return RpcResult.failure(r.error)
          }
        }
      }
      SetInstructionBreakpointsArguments().also { it.breakpoints = emptyArray() }.let {
        dapServer.setInstructionBreakpoints(it).toDebugQueryResult(DapDebugBackendServiceLaunchDebugSessionClosure9()).let { r ->
          if (r is RpcResult.Failure) {
            return RpcResult.failure(r.error)
          }
        }
      }
      SetDataBreakpointsArguments().also { it.breakpoints = emptyArray() }.let {
        dapServer.setDataBreakpoints(it).toDebugQueryResult(DapDebugBackendServiceLaunchDebugSessionClosure12()).let { r ->
          if (r is RpcResult.Failure) {
            return RpcResult.failure(r.error)
          }
        }
      }
      // Only stored breakpoints under this project root are replayed, grouped so that each file
      // gets one setBreakpoints request. A failure stops the adapter process before returning.
      breakpoints.values.filter { it.file.startsWith(rootFileAddress) }.groupBy { it.file }.forEach {

        val result = setBreakpoints(dapServer, it.key, it.value)
        if (result is RpcResult.Failure) {
          debuggerSession.stop()
          return RpcResult.failure(result.error)
        }
      }

      // configurationDone is sent only when the adapter reports the capability as true, and its
      // response is not awaited.
      if (capabilities.supportsConfigurationDoneRequest == true) {
        dapServer.configurationDone(ConfigurationDoneArguments())
      }

      return RpcResult.success(dapServer to capabilities)
    }
  }

  /**
   * Sends the enabled breakpoints of one file and then syncs each one with the adapter's reply;
   * the request replaces all breakpoints the adapter had for that source.
   */
  private suspend fun setBreakpoints(
    dapServer: IDebugProtocolServer,
    fileAddress: FileAddress,
    fileBreakpoints: List<LineBreakpoint>
  ): RpcResult<Unit, DebugQueryFailure> {
    SetBreakpointsArguments().also {
      it.source = Source().also {
        it.name = fileAddress.name
        it.path = fileAddress.path.joinToString()
      }
      // Disabled breakpoints are left out of the request, so the adapter drops them for this
      // source while they stay in the map.
      val fleetLineBreakpoints = fileBreakpoints.filter { it.enabled }
      it.breakpoints = fleetLineBreakpoints.map { fleetBreakpoint ->
        SourceBreakpoint().also { dapBreakpoint ->
          dapBreakpoint.line = fleetBreakpoint.line + 1
          fleetBreakpoint.condition?.let { condition -> dapBreakpoint.condition = condition }
        }
      }.toTypedArray()
      dapServer.setBreakpoints(it).toDebugQueryResult(DapDebugBackendServiceSetBreakpointsSetBreakpointsResponseClosure())
        .let { result ->
          if (result is RpcResult.Failure) {
            return RpcResult.failure(result.error)
          }
          val response = (result as RpcResult.Success).value
          log.trace { "setBreakpoints response: ${response.breakpoints.toList()}" }
          // DAP answers with breakpoints in request order, so replies are paired by position with
          // the enabled list. zip stops at the shorter list, so extra or missing replies are not
          // synced.
          response.breakpoints.zip(fleetLineBreakpoints).forEach { pair ->
            syncBreakpoints(pair.first, pair.second)
          }
          return RpcResult.success(Unit)
        }
    }
  }

  /**
   * ConcurrentHashMap.compute runs the remapping closure atomically for this id, and a null result
   * removes the entry. The closure receives oldBreakpoint to fill in; a database change runs only
   * if it holds a value afterwards, so no change runs for an id that was no longer stored.
   */
  internal suspend fun syncBreakpoints(dapBreakpoint: Breakpoint, fleetBreakpoint: FleetBreakpoint) {
    val oldBreakpoint = AtomicReference<LineBreakpoint?>()
    val newBreakpoint: LineBreakpoint? = breakpoints.compute(fleetBreakpoint.id,
                                                             DapDebugBackendServiceSyncBreakpointsNewBreakpointClosure(oldBreakpoint, dapBreakpoint)
                                                             //todo: supports hits and logging
    )
    oldBreakpoint.get()?.let { change(DapDebugBackendServiceSyncBreakpointsClosure2x1(it, newBreakpoint)) }
  }
}
