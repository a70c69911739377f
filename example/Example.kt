// The start: does Fleet's part and no more. It loads DapWorkspacePlugin through the stand-in (stubs/),
// registers a DAP debugger for gdb (cdt-gdb-adapter) as a language plug-in would, and debugs example/hello.c.
import com.jetbrains.rhizomedb.exists
import fleet.api.FileAddress
import fleet.api.ProjectRoot
import fleet.api.ProjectRootId
import fleet.api.ProjectRootsHookApi
import fleet.api.ProtocolPath
import fleet.common.debug.DebugSessionEntity
import fleet.common.debug.v2.AdhocDebugSessionEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.topology.all
import fleet.kernel.change
import fleet.kernel.plugins.loadPlugin
import fleet.kernel.waitFor
import fleet.kernel.waitForNotNull
import fleet.plugins.dap.common.api.RequestType
import fleet.plugins.dap.common.api.StartSessionParameters
import fleet.plugins.dap.workspace.DapDebugger
import fleet.plugins.dap.workspace.DapWorkspacePlugin
import fleet.plugins.dap.workspace.DebuggerSession
import fleet.protocol.debug.DebugBackendApi
import fleet.protocol.debug.DebugBreakpointId
import fleet.protocol.debug.DebugEvaluateContext
import fleet.protocol.debug.DebugSessionCommand
import fleet.protocol.debug.DebugSessionId
import fleet.protocol.debug.DebugSessionState
import fleet.protocol.debug.DebuggerId
import fleet.protocol.debug.LineBreakpoint
import fleet.protocol.debug.ProcessAttachInfo
import fleet.util.UID
import java.io.File
import kotlin.streams.toList
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// A language plug-in's DAP debugger: cdt-gdb-adapter driving gdb, for the project roots tagged "c"
object GdbDebugger : DapDebugger {
  override val debuggerId = DebuggerId("gdb")
  override val projectRootTagLabels = listOf("c")

  /**
   * runCatching turns any exception into a failed Result instead of throwing.
   */
  override suspend fun getProcessesToAttach() = runCatching {
    // orElse keeps processes whose command the OS does not report.
    ProcessHandle.allProcesses().toList().map { ProcessAttachInfo(it.pid(), it.info().command().orElse("")) }
  }

  override suspend fun launchDebuggerSession(projectRoot: SharedProjectRootEntity) = runCatching {
    // Resolved against the JVM's working directory, not the project root, so the example must be
    // run from the directory holding node_modules.
    val adapter = File("node_modules/cdt-gdb-adapter/dist/debugAdapter.js").absolutePath
    // The adapter runs in the project root; its stderr is inherited, so adapter errors show up
    // here, while stdout and stdin carry the DAP traffic.
    val process = ProcessBuilder("node", adapter).directory(File(projectRoot.fileAddress.path.path))
      .redirectError(ProcessBuilder.Redirect.INHERIT).start()
    // The stop callback kills the node process.
    DebuggerSession(process.inputStream, process.outputStream) { process.destroy() }
  }
}

/**
 * A relative path resolves against the working directory, then becomes a path on the "local" host
 * for this OS.
 */
fun localFile(path: String) = FileAddress("local", ProtocolPath.of(File(path).absolutePath, System.getProperty("os.name")))

// Builds a C source with debug info
fun buildProgram(source: String = "example/hello.c", program: String = File("target/hello").absolutePath): String {
  // -O0 keeps the compiled code close to the source lines and variables. check throws if gcc exits
  // with nonzero status.
  check(ProcessBuilder("gcc", "-g", "-O0", "-o", program, source).inheritIO().start().waitFor() == 0)
  return program
}

/**
 * Example: launchParameters("/w/target/hello") gives dapParametersJson
 * {"program":"/w/target/hello","gdb":"gdb"}; processId is added only when given, as for an attach.
 */
fun launchParameters(program: String, requestType: RequestType = RequestType.Launch, processId: Long? = null) =
  Json.encodeToJsonElement(StartSessionParameters.serializer(), StartSessionParameters("gdb", requestType, buildJsonObject {
    put("program", program)
    put("gdb", "gdb")
    processId?.let { put("processId", it) }
  }.toString()))

fun main() = runBlocking {
  loadPlugin(DapWorkspacePlugin())
  val debugApi = waitForNotNull { all(DebugBackendApi).singleOrNull()?.api }
  val rootsApi = waitForNotNull { all(ProjectRootsHookApi).singleOrNull()?.api }
  // Registering it as an entity is what lets getDapDebugger find it under the id gdb when
  // startSession runs.
  change { add(GdbDebugger) }

  val rootId = ProjectRootId(UID.random())
  change { add(SharedProjectRootEntity(rootId, localFile("example"))) }
  // The tag "c" matches GdbDebugger's projectRootTagLabels.
  rootsApi.openProjectRoots(listOf(ProjectRoot(rootId, "c")))
  debugApi.addBreakpoint(LineBreakpoint(DebugBreakpointId(UID.random()), localFile("example/hello.c"), line = 10))

  val sessionId = DebugSessionId(UID.random())
  val session = change { add(DebugSessionEntity(sessionId, AdhocDebugSessionEntity())) }
  // buildProgram is evaluated first, so the program is compiled before the session starts.
  println("start: " + debugApi.startSession(GdbDebugger.debuggerId, sessionId, rootId, launchParameters(buildProgram())))
  val commands = Channel<DebugSessionCommand>()
  // A flow from consumeAsFlow can be collected only once; commands sent on the channel later are
  // forwarded to the adapter. If the connection fails, !! throws.
  val states = debugApi.connectToSession(sessionId, commands.consumeAsFlow()).getOrNull()!!
  // Waits for the first suspension, the breakpoint hit; its suspensionId also names the stopped
  // thread.
  val stop = states.filterIsInstance<DebugSessionState.Suspended>().first().suspensionId
  println("stopped: $stop")

  // Stacks come back with the stopped thread first, so threads.first() is the thread that hit the
  // breakpoint.
  val threads = debugApi.listStacks(sessionId, stop).getOrNull()!!
  println("threads: " + threads.map { it.name })
  val frames = debugApi.listStackFrames(sessionId, stop, threads.first().id).getOrNull()!!
  // Frame lines are 0-based, so 1 is added to print the source line: a stored 9 prints as :10.
  println("frames: " + frames.map { "${it.name} at ${it.file?.path?.path}:${it.line + 1}" })
  val locals = debugApi.listFrameVariables(sessionId, stop, frames.first().id).getOrNull()!!.first()
  val variables = debugApi.listVariableChildren(sessionId, stop, locals.id, null).getOrNull()!!
  println("${locals.presentation.name}: " + variables.map { "${it.presentation.name} = ${it.presentation.value}" })
  // If a or b is not in scope in the top frame, evaluation fails and !! throws.
  val sum = debugApi.evaluateText(sessionId, stop, frames.first().id, DebugEvaluateContext.Repl, "a + b").getOrNull()!!
  println("evaluate a + b = ${sum.presentation.value}")

  commands.send(DebugSessionCommand.Resume)
  waitFor { !session.exists() }
  println("session ended; debug console:\n${session.console}")
}
