/*
 * Drives the DAP debug backend end to end against GdbDebugger and a C program built per test. Each
 * test makes its own Project, starts a session through Host.debugApi and waits in stopAt until the
 * adapter reports a suspended top frame on the wanted line. From there, commands go to the session
 * through a Channel handed to connectToSession. Stacks, frames, scopes and evaluations are queried
 * with the suspension id from that stop. The tests also check how breakpoint answers, program
 * output and the end of a session come back into the entities.
 */
import com.jetbrains.rhizomedb.exists
import fleet.api.ProjectRootId
import fleet.api.RpcResult
import fleet.common.debug.DebugBreakpointEntity
import fleet.common.debug.DebugSessionEntity
import fleet.common.debug.DebugWatchEntity
import fleet.common.debug.v2.RunNodeEntityWrapper
import fleet.common.debug.wrap
import fleet.common.run.api.ExecutionStatus
import fleet.common.run.api.RunNodeEntity
import fleet.kernel.change
import fleet.kernel.waitFor
import fleet.plugins.dap.common.api.RequestType
import fleet.protocol.debug.DebugBreakpointId
import fleet.protocol.debug.DebugEvaluateContext
import fleet.protocol.debug.DebugExpressionId
import fleet.protocol.debug.DebugQueryFailure
import fleet.protocol.debug.DebugSessionCommand
import fleet.protocol.debug.DebugSessionId
import fleet.protocol.debug.DebugSessionState
import fleet.protocol.debug.DebugStackFrame
import fleet.protocol.debug.DebugStackFrameId
import fleet.protocol.debug.DebugStackId
import fleet.protocol.debug.DebugSuspensionId
import fleet.protocol.debug.DebuggerId
import fleet.protocol.debug.FleetBreakpoint
import fleet.protocol.debug.LineBreakpoint
import fleet.util.UID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class GdbSessionTest {
  private val api = Host.debugApi

  /**
   * Adds the breakpoint before start, because the program could otherwise run past the line before
   * the breakpoint exists. Returns the session id, the suspension id that later queries need, and
   * the top frame.
   */
  private suspend fun Project.stoppedAt(line: Int): Triple<DebugSessionId, DebugSuspensionId, DebugStackFrame> {
    api.addBreakpoint(breakpoint(line))
    val session = newSession()
    assertEquals(RpcResult.success(Unit), start(session, id, launchParameters(program)))
    val (suspensionId, frame) = stopAt(session.debugSessionId) { it.line == line }
    return Triple(session.debugSessionId, suspensionId, frame)
  }

  @Test
  fun `a launch runs the program to its breakpoint`() = runBlocking<Unit> {
    val (_, _, frame) = Project().stoppedAt(10)
    assertEquals("main", frame.name)
  }

  @Test
  fun `startSession failures come back as failures`() = runBlocking<Unit> {
    val project = Project()
    val parameters = launchParameters(project.program)
    // A project root id that has no SharedProjectRootEntity.
    val unknownRoot = start(newSession(), ProjectRootId(UID.random()), parameters)
    assertIs<DebugQueryFailure.Failure>((unknownRoot as RpcResult.Failure).error)
    // A debugger id that no registered DapDebugger carries.
    val unsupported = start(newSession(), project.id, parameters, DebuggerId("none"))
    assertIs<DebugQueryFailure.Failure>((unsupported as RpcResult.Failure).error)
    // TestDebugger runs its launch inside runCatching, so error("cannot start") turns into a
    // failed Result, and the backend must report it as ConnectionFailed with that message.
    val broken = TestDebugger("broken") { error("cannot start") }.register()
    val notStarted = start(newSession(), project.id, parameters, broken.debuggerId)
    assertEquals(DebugQueryFailure.ConnectionFailed("cannot start"), (notStarted as RpcResult.Failure).error)
    // This calls startSession directly with a random session id that no DebugSessionEntity holds,
    // unlike start(), which always passes an entity already added.
    val noEntity = api.startSession(GdbDebugger.debuggerId, DebugSessionId(UID.random()), project.id, parameters)
    assertIs<DebugQueryFailure.Failure>((noEntity as RpcResult.Failure).error)
  }

  @Test
  fun `attach to a listed process, then pause it`() = runBlocking<Unit> {
    // A live process that lasts long enough to be listed and attached to; the finally block
    // destroys it.
    val process = ProcessBuilder("sleep", "60").start()
    try {
      val processes = api.collectProcessesToAttach(GdbDebugger.debuggerId).getOrNull()!!.toList()
      assertTrue(processes.any { it.pid == process.pid() })
      val session = newSession()
      // Attach parameters carry the executable and the pid instead of a program to launch.
      val parameters = launchParameters("/usr/bin/sleep", RequestType.Attach, process.pid())
      assertEquals(RpcResult.success(Unit), start(session, Project().id, parameters))
      // With an unlimited buffer, send never suspends the test.
      val commands = Channel<DebugSessionCommand>(Channel.UNLIMITED)
      val states = api.connectToSession(session.debugSessionId, commands.consumeAsFlow()).getOrNull()!!
      // Waiting for Running first means Pause reaches a running process rather than one still
      // starting.
      withTimeout(30_000) { states.first { it == DebugSessionState.Running } }
      commands.send(DebugSessionCommand.Pause)
      withTimeout(30_000) { states.first { it is DebugSessionState.Suspended } }
      // Deleting the session entity ends the session; the last test checks that this stops the
      // adapter.
      change { delete(session) }
    }
    finally {
      process.destroy()
    }
  }

  @Test
  fun `session commands step through the program and stop it`() = runBlocking<Unit> {
    val project = Project()
    val (sessionId, _, _) = project.stoppedAt(9)
    val commands = Channel<DebugSessionCommand>(Channel.UNLIMITED)
    // The states flow returned here is ignored; stopAt opens its own connection, and this one only
    // feeds the commands.
    api.connectToSession(sessionId, commands.consumeAsFlow())
    commands.send(DebugSessionCommand.StepInto)
    stopAt(sessionId) { it.name == "add" }
    commands.send(DebugSessionCommand.StepOut)
    stopAt(sessionId) { it.name == "main" }
    commands.send(DebugSessionCommand.StepOver)
    stopAt(sessionId) { it.line == 10 }
    // The debuggee counts as alive while any OS process runs the built program's path.
    fun debuggee() = ProcessHandle.allProcesses().anyMatch { it.info().command().orElse("") == project.program }
    assertTrue(debuggee())
    commands.send(DebugSessionCommand.Stop)
    // waitUntil polls for up to 300 × 100 ms, so Stop has about 30 seconds to end the process.
    waitUntil { !debuggee() }
    val unknown = DebugSessionId(UID.random())
    // An id with no session must give SessionClosed carrying that same id.
    assertEquals(RpcResult.failure(DebugQueryFailure.SessionClosed(unknown)), api.connectToSession(unknown, commands.consumeAsFlow()))
  }

  @Test
  fun `a stopped session lists its threads, frames, scopes and variables`() = runBlocking<Unit> {
    val project = Project()
    val (sessionId, suspensionId, _) = project.stoppedAt(10)
    val stacks = api.listStacks(sessionId, suspensionId).getOrNull()!!
    // The single-threaded example has exactly one stack.
    assertEquals(1, stacks.size)
    val frame = api.listStackFrames(sessionId, suspensionId, stacks.single().id).getOrNull()!!.first()
    assertEquals(localFile(project.source), frame.file)
    assertEquals(10, frame.line)
    val scopes = api.listFrameVariables(sessionId, suspensionId, frame.id).getOrNull()!!
    // listFrameVariables gives scopes, and the locals are the children of the scope shown as
    // "Local".
    val locals = api.listVariableChildren(sessionId, suspensionId, scopes.first { it.presentation.name == "Local" }.id, null).getOrNull()!!
    assertEquals(listOf("a: 1 int", "b: 2 int", "sum: 3 int"), locals.map { with(it.presentation) { "$name: $value $type" } })

    // getId in DapUtil maps an id to the adapter's integer through toIntOrNull, so this id gives
    // null and each of the three queries must come back as a failure.
    val notInteger = UID.fromString("not-an-integer")
    assertIs<RpcResult.Failure<*>>(api.listStackFrames(sessionId, suspensionId, DebugStackId(notInteger)))
    assertIs<RpcResult.Failure<*>>(api.listFrameVariables(sessionId, suspensionId, DebugStackFrameId(notInteger)))
    assertIs<RpcResult.Failure<*>>(api.evaluateText(sessionId, suspensionId, DebugStackFrameId(notInteger), DebugEvaluateContext.Repl, "a"))
  }

  @Test
  fun `expressions evaluate in the repl, watch and hover contexts, and as watches`() = runBlocking<Unit> {
    val (sessionId, suspensionId, frame) = Project().stoppedAt(10)
    // One evaluation per context; the assertion below expects three contexts, each giving a + b =
    // 1 + 2 = 3.
    val results = DebugEvaluateContext.entries.map { context ->
      api.evaluateText(sessionId, suspensionId, frame.id, context, "a + b").getOrNull()!!.presentation.value
    }
    assertEquals(listOf("3", "3", "3"), results)
    val watchId = DebugExpressionId(UID.random())
    // The watch stores the expression "sum * 2" with order 4, and evaluating it by id must read
    // that expression back.
    change { add(DebugWatchEntity(watchId, "sum * 2", 4)) }
    val watch = api.evaluate(sessionId, suspensionId, frame.id, DebugEvaluateContext.Watch, watchId).getOrNull()!!
    // sum is 3, so the value is 6, and the watch's order 4 is carried into the result.
    assertEquals("6" to 4, watch.presentation.value to watch.order)
    // A watch id with no DebugWatchEntity must fail.
    assertIs<RpcResult.Failure<*>>(api.evaluate(sessionId, suspensionId, frame.id, DebugEvaluateContext.Watch, DebugExpressionId(UID.random())))
  }

  @Test
  fun `breakpoints reach a live session and the adapter's answer goes back into their entities`() = runBlocking<Unit> {
    val project = Project()
    val (sessionId, _, _) = project.stoppedAt(7)
    // A breakpoint that is not a LineBreakpoint is refused, so addBreakpoint returns false.
    assertFalse(api.addBreakpoint(object : FleetBreakpoint {
      override val id = DebugBreakpointId(UID.random())
    }))
    // Added and then removed, so it must not stop the program.
    val removed = project.breakpoint(11)
    api.addBreakpoint(removed)
    api.removeBreakpoint(removed.id)
    val disabled = project.breakpoint(10)
    api.addBreakpoint(disabled)
    api.updateBreakpoint(disabled.copy(enabled = false))
    api.addBreakpoint(project.breakpoint(3, condition = "a == 5"))
    val blankLine = project.breakpoint(5)
    // Marked verified up front, so a false value later can only come from the adapter's answer.
    val pastTheEnd = project.breakpoint(100).copy(verified = true)
    // The entities exist before addBreakpoint, so the backend has somewhere to write the adapter's
    // answer.
    val entities = listOf(blankLine, pastTheEnd).map { DebugBreakpointEntity(it.id, it.wrap()) }
    change { entities.forEach { add(it) } }
    api.addBreakpoint(blankLine)
    api.addBreakpoint(pastTheEnd)
    val (moved, notVerified) = entities.map { it.debugBreakpoint.breakpoint as LineBreakpoint }
    assertTrue(moved.line > 5)
    assertFalse(notVerified.verified)

    api.addBreakpoint(project.breakpoint(12))
    api.connectToSession(sessionId, flowOf(DebugSessionCommand.Resume))
    stopAt(sessionId) { it.line == 12 }
  }

  @Test
  fun `output reaches the debug console and the run node, and the end deletes the session`() = runBlocking<Unit> {
    val project = Project()
    val runNode = RunNodeEntity(null)
    // The session hangs under a run node, so the program's output must reach that node as well as
    // the session's console.
    val session = newSession(RunNodeEntityWrapper(runNode))
    assertEquals(RpcResult.success(Unit), start(session, project.id, launchParameters(project.program)))
    // Without breakpoints the program runs to its exit, and the exit deletes the session entity.
    withTimeout(30_000) { waitFor { !session.exists() } }
    // the output is handed on in sagas, which may run after the exit's deletion
    waitUntil { "sum = 3" in session.console && "sum = 3" in runNode.standardOutput }
  }

  @Test
  fun `a session is dropped and its adapter stopped when its entity is deleted or its parent ends`() = runBlocking<Unit> {
    val project = Project()
    api.addBreakpoint(project.breakpoint(10))
    // Two ways to end a session: delete its entity, or mark its parent Finished.
    for (end in listOf<(DebugSessionEntity) -> Unit>({ change { delete(it) } }, { change { it.parent.status = ExecutionStatus.Finished } })) {
      // A fresh debugger with a random id for each round wraps GdbDebugger's launch, so its
      // stopped deferred shows that this round's adapter got its stop call.
      val debugger = TestDebugger("gdb-" + UID.random().id) { GdbDebugger.launchDebuggerSession(it).getOrThrow() }.register()
      val session = newSession()
      start(session, project.id, launchParameters(project.program), debugger.debuggerId)
      stopAt(session.debugSessionId) { it.line == 10 }
      end(session)
      withTimeout(30_000) { debugger.stopped.await() }
      // Once the session is dropped, connecting to it must fail.
      assertIs<RpcResult.Failure<*>>(api.connectToSession(session.debugSessionId, emptyFlow()))
    }
  }
}
