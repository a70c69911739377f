// The host side of the tests: the plug-in loaded once through the stand-in, as the example loads it, and a DAP peer.
import fleet.api.ProjectRootId
import fleet.api.ProjectRootsHookApi
import fleet.common.debug.DebugSessionEntity
import fleet.common.debug.v2.AdhocDebugSessionEntity
import fleet.common.debug.v2.DebugSessionParentEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.v2.internal.AttachApiV2
import fleet.common.run.api.v2.internal.PtyAttachApi
import fleet.common.topology.all
import fleet.common.topology.register
import fleet.kernel.change
import fleet.kernel.plugins.loadPlugin
import fleet.kernel.waitForNotNull
import fleet.plugins.dap.common.api.RequestType
import fleet.plugins.dap.common.api.StartSessionParameters
import fleet.plugins.dap.workspace.DapDebugger
import fleet.plugins.dap.workspace.DapWorkspacePlugin
import fleet.plugins.dap.workspace.DebuggerSession
import fleet.protocol.code.completion.CompletionApi
import fleet.protocol.debug.DebugBackendApi
import fleet.protocol.debug.DebugBreakpointId
import fleet.protocol.debug.DebugSessionId
import fleet.protocol.debug.DebugSessionState
import fleet.protocol.debug.DebugStackFrame
import fleet.protocol.debug.DebugSuspensionId
import fleet.protocol.debug.DebuggerId
import fleet.protocol.debug.LineBreakpoint
import fleet.protocol.debug.ProcessAttachInfo
import fleet.rpc.core.RemoteApiDescriptor
import fleet.util.UID
import java.io.File
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import org.eclipse.lsp4j.debug.CancelArguments
import org.eclipse.lsp4j.debug.Capabilities
import org.eclipse.lsp4j.debug.CompletionItem
import org.eclipse.lsp4j.debug.CompletionsArguments
import org.eclipse.lsp4j.debug.CompletionsResponse
import org.eclipse.lsp4j.debug.EvaluateArguments
import org.eclipse.lsp4j.debug.EvaluateResponse
import org.eclipse.lsp4j.debug.InitializeRequestArguments
import org.eclipse.lsp4j.debug.SetBreakpointsArguments
import org.eclipse.lsp4j.debug.SetBreakpointsResponse
import org.eclipse.lsp4j.debug.SetDataBreakpointsArguments
import org.eclipse.lsp4j.debug.SetDataBreakpointsResponse
import org.eclipse.lsp4j.debug.SetFunctionBreakpointsArguments
import org.eclipse.lsp4j.debug.SetFunctionBreakpointsResponse
import org.eclipse.lsp4j.debug.SetInstructionBreakpointsArguments
import org.eclipse.lsp4j.debug.SetInstructionBreakpointsResponse
import org.eclipse.lsp4j.debug.launch.DSPLauncher
import org.eclipse.lsp4j.debug.services.IDebugProtocolClient
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer

/**
 * Init runs before the fields below are set, so the plug-in is loaded and GdbDebugger added before
 * any API lookup waits.
 */
object Host {
  init {
    loadPlugin(DapWorkspacePlugin())
    register(AttachApiV2, PtyAttachApi)
    change { add(GdbDebugger) }
  }

  val debugApi = api(DebugBackendApi)
  val completionApi = api(CompletionApi)
  val rootsApi = api(ProjectRootsHookApi)

  /**
   * Blocks the initializing thread until exactly one provider of the descriptor is registered;
   * singleOrNull keeps waiting while there are none or more than one.
   */
  private fun <T : Any> api(descriptor: RemoteApiDescriptor<T>) = runBlocking { waitForNotNull { all(descriptor).singleOrNull()?.api } }
}

// A project root of each test's own: a copy of example/hello.c, built there
class Project {
  val dir: File = Files.createTempDirectory("dap").toFile()
  /**
   * The source is copied into a fresh temporary directory, so copyTo never finds the target
   * already there.
   */
  val source = File(dir, "hello.c").also { File("example/hello.c").copyTo(it) }.path
  val program = buildProgram(source, File(dir, "hello").path)
  /**
   * The root entity is added as soon as the Project is made, so the id can go straight into start.
   */
  val id = ProjectRootId(UID.random()).also { change { add(SharedProjectRootEntity(it, localFile(dir.path))) } }

  fun breakpoint(line: Int, condition: String? = null) = LineBreakpoint(DebugBreakpointId(UID.random()), localFile(source), line, condition = condition)
}

/**
 * change returns the added entity; a session with no parent given gets a new ad hoc parent.
 */
fun newSession(parent: DebugSessionParentEntity = AdhocDebugSessionEntity()) =
  change { add(DebugSessionEntity(DebugSessionId(UID.random()), parent)) }

/**
 * Uses GdbDebugger unless another debugger is named.
 */
suspend fun start(session: DebugSessionEntity, root: ProjectRootId, parameters: JsonElement,
                  debugger: DebuggerId = GdbDebugger.debuggerId) =
  Host.debugApi.startSession(debugger, session.debugSessionId, root, parameters)

/**
 * Polls up to 300 times with 100 ms between tries, about 30 seconds, then throws.
 */
suspend fun waitUntil(condition: suspend () -> Boolean) {
  repeat(300) {
    if (condition()) return
    delay(100)
  }
  error("timed out")
}

// Waits until the session stands stopped where [where] holds; gives the suspension and the top frame
suspend fun stopAt(sessionId: DebugSessionId, where: (DebugStackFrame) -> Boolean): Pair<DebugSuspensionId, DebugStackFrame> {
  val api = Host.debugApi
  // No commands are sent; the connection is used only to read states.
  val states = api.connectToSession(sessionId, emptyFlow()).getOrNull()!!
  var stop: Pair<DebugSuspensionId, DebugStackFrame>? = null
  waitUntil {
    // first() takes the current state on each poll, and any state that is not Suspended means
    // trying again.
    val suspensionId = (states.first() as? DebugSessionState.Suspended)?.suspensionId ?: return@waitUntil false
    val stack = api.listStacks(sessionId, suspensionId).getOrNull()?.firstOrNull() ?: return@waitUntil false
    // a running adapter may answer with no body
    val frame = runCatching { api.listStackFrames(sessionId, suspensionId, stack.id).getOrNull()?.firstOrNull() }.getOrNull()
    // A frame that fails where is dropped, so the poll continues until a later stop matches.
    stop = frame?.takeIf(where)?.let { suspensionId to it }
    stop != null
  }
  return stop!!
}

// A language plug-in's debugger whose adapter is handed in by the test
class TestDebugger(id: String, val launch: suspend (SharedProjectRootEntity) -> DebuggerSession) : DapDebugger {
  override val debuggerId = DebuggerId(id)
  /**
   * Tagging roots with the debugger's own id lets a test make a root of this type by using the id
   * as its label.
   */
  override val projectRootTagLabels = listOf(id)
  val stopped = CompletableDeferred<Unit>()

  override suspend fun getProcessesToAttach() = Result.success(emptyList<ProcessAttachInfo>())

  override suspend fun launchDebuggerSession(projectRoot: SharedProjectRootEntity) = runCatching {
    // The stop callback is wrapped so that stopped completes after the adapter's own stop runs;
    // runCatching turns a throwing launch into a failed Result.
    launch(projectRoot).let { DebuggerSession(it.inputStream, it.outputStream) { it.stop(); stopped.complete(Unit) } }
  }

  /**
   * Adds this debugger as an entity and returns it.
   */
  fun register() = also { change { add(it) } }
}

/**
 * parentOutput stays null unless a test wants commands to run in a parent launch's output.
 */
fun peerParameters(parentOutput: UID? = null) =
  Json.encodeToJsonElement(StartSessionParameters.serializer(), StartSessionParameters("peer", RequestType.Launch, "{}", parentOutput))

// A small DAP adapter over piped streams: answers the launch sequence, completions and evaluations, and records what it got
class Peer(private val capabilities: Capabilities.() -> Unit = {}) : IDebugProtocolServer {
  lateinit var client: IDebugProtocolClient
  val completions = CompletableDeferred<CompletionsArguments>()
  val evaluations = CompletableDeferred<EvaluateArguments>()
  val cancels = CompletableDeferred<CancelArguments>()

  // Two pipe pairs: the backend reads fromPeer and writes toPeer, while the launcher serves this
  // object on the opposite ends; closing toPeer is the session's stop.
  fun session(): DebuggerSession {
    val toPeer = PipedOutputStream()
    val fromPeer = PipedInputStream()
    val launcher = DSPLauncher.createServerLauncher(this, PipedInputStream(toPeer), PipedOutputStream(fromPeer))
    client = launcher.remoteProxy
    launcher.startListening()
    return DebuggerSession(fromPeer, toPeer) { toPeer.close() }
  }

  // Declares configurationDone support and then applies the test's own capability changes.
  override fun initialize(args: InitializeRequestArguments) =
    CompletableFuture.completedFuture(Capabilities().apply { supportsConfigurationDoneRequest = true }.apply(capabilities))

  // Sending the initialized event is what lets the backend go on to set breakpoints and send
  // configurationDone.
  override fun launch(args: MutableMap<String, Any>): CompletableFuture<Void> {
    client.initialized()
    return CompletableFuture.completedFuture(null)
  }

  // Every breakpoint request is answered with no breakpoints.
  override fun setFunctionBreakpoints(args: SetFunctionBreakpointsArguments) = CompletableFuture.completedFuture(SetFunctionBreakpointsResponse().apply { breakpoints = emptyArray() })
  override fun setInstructionBreakpoints(args: SetInstructionBreakpointsArguments) = CompletableFuture.completedFuture(SetInstructionBreakpointsResponse().apply { breakpoints = emptyArray() })
  override fun setDataBreakpoints(args: SetDataBreakpointsArguments) = CompletableFuture.completedFuture(SetDataBreakpointsResponse().apply { breakpoints = emptyArray() })
  override fun setBreakpoints(args: SetBreakpointsArguments) = CompletableFuture.completedFuture(SetBreakpointsResponse().apply { breakpoints = emptyArray() })
  override fun configurationDone(args: org.eclipse.lsp4j.debug.ConfigurationDoneArguments?) = CompletableFuture.completedFuture<Void>(null)

  override fun completions(args: CompletionsArguments): CompletableFuture<CompletionsResponse> {
    // CompletableDeferred keeps only the first value, so each of these records the first request
    // only.
    completions.complete(args)
    return CompletableFuture.completedFuture(CompletionsResponse().apply {
      targets = arrayOf(CompletionItem().apply { label = "abc"; text = "abc"; start = 1 })
    })
  }

  override fun evaluate(args: EvaluateArguments): CompletableFuture<EvaluateResponse> {
    evaluations.complete(args)
    return CompletableFuture.completedFuture(EvaluateResponse().apply { result = "42" })
  }

  override fun cancel(args: CancelArguments): CompletableFuture<Void> {
    cancels.complete(args)
    return CompletableFuture.completedFuture(null)
  }
}

