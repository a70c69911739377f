/*
 * Tests how the backend handles traffic that the adapter starts, using Peer, an in-process lsp4j
 * DAP server behind piped streams. Each test registers a TestDebugger that hands out the Peer's
 * session and starts a backend session with peerParameters. The test then either calls the backend
 * through peer.client (progress events, runInTerminal) or awaits the CompletableDeferred fields
 * Peer fills when the backend sends it a request (completions, evaluations, cancels). Effects are
 * checked in the entity database, polled with waitFor or waitForNotNull under timeouts.
 */
import andel.text.Text
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.exists
import fleet.api.FileDescriptor
import fleet.api.RpcResult
import fleet.api.SourcePosition
import fleet.common.SimpleProgressProvider
import fleet.common.debug.DebugConsoleDocumentEntity
import fleet.common.debug.DebugSessionEntity
import fleet.common.debug.v2.LaunchStepEntityWrapper
import fleet.common.document.Caret
import fleet.common.document.DocumentEntity
import fleet.common.document.EditorEntity
import fleet.common.document.MultiCaretData
import fleet.common.document.MultiCaretEntity
import fleet.common.run.api.LaunchEntity
import fleet.common.run.api.LaunchStepEntity
import fleet.common.run.api.v2.internal.PtyOutputStateEntity
import fleet.common.user.UserEntity
import fleet.kernel.change
import fleet.kernel.waitFor
import fleet.kernel.waitForNotNull
import fleet.plugins.dap.common.impl.DapTerminalRequestEntity
import fleet.protocol.code.completion.CompletionItem
import fleet.protocol.code.completion.CompletionOptions
import fleet.protocol.debug.DebugEvaluateContext
import fleet.protocol.debug.DebugStackFrameId
import fleet.protocol.debug.DebugSuspensionId
import fleet.util.UID
import fleet.workspace.run.api.pty.PtyOutputCollector
import fleet.workspace.run.api.pty.execWithPty
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonElement
import org.eclipse.lsp4j.debug.ProgressEndEventArguments
import org.eclipse.lsp4j.debug.ProgressStartEventArguments
import org.eclipse.lsp4j.debug.ProgressUpdateEventArguments
import org.eclipse.lsp4j.debug.RunInTerminalRequestArguments

class PeerTest {
  private val api = Host.debugApi

  // A session of the plug-in whose adapter is [peer]
  private suspend fun session(peer: Peer, session: DebugSessionEntity = newSession(), parameters: JsonElement = peerParameters()): DebugSessionEntity {
    // A random id makes each registration its own debugger; the launch ignores the project root
    // and always returns the given Peer's streams.
    val debugger = TestDebugger("peer-" + UID.random().id) { peer.session() }.register()
    assertEquals(RpcResult.success(Unit), start(session, Project().id, parameters, debugger.debuggerId))
    return session
  }

  /**
   * Finds the one provider whose single progress is titled "Indexing" and keeps it only if its
   * message matches, so callers can wait for a particular update; two matching providers also give
   * null.
   */
  private fun progress(message: String) = entities<SimpleProgressProvider>().singleOrNull { it.progresses?.single()?.title == "Indexing" }
    ?.takeIf { it.progresses!!.single().message == message }

  @Test
  fun `progress events create, update and delete a provider, and its disposal cancels the progress`() = runBlocking<Unit> {
    val peer = Peer()
    session(peer)
    peer.client.progressStart(ProgressStartEventArguments().apply { progressId = "p"; title = "Indexing"; message = "files"; percentage = 10.0 })
    // DAP percentages run from 0 to 100, so 10.0 must arrive as 0.1.
    assertEquals(0.1, withTimeout(10_000) { waitForNotNull { progress("files") } }.progresses!!.single().expectedPercentage)
    // This progress id was never started; the next checks expect only the update for p to show.
    peer.client.progressUpdate(ProgressUpdateEventArguments().apply { progressId = "unknown"; message = "other" })
    peer.client.progressUpdate(ProgressUpdateEventArguments().apply { progressId = "p"; message = "symbols"; percentage = 50.0 })
    val provider = withTimeout(10_000) { waitForNotNull { progress("symbols") } }
    assertEquals(0.5, provider.progresses!!.single().expectedPercentage)
    peer.client.progressEnd(ProgressEndEventArguments().apply { progressId = "p" })
    withTimeout(10_000) { waitFor { !provider.exists() } }

    peer.client.progressStart(ProgressStartEventArguments().apply { progressId = "q"; title = "Indexing"; message = "again" })
    val cancelled = withTimeout(10_000) { waitForNotNull { progress("again") } }
    // Deleting the provider must send a cancel for q back to the adapter.
    change { delete(cancelled) }
    assertEquals("q", withTimeout(10_000) { peer.cancels.await() }.progressId)
  }

  @Test
  fun `runInTerminal runs the command in the parent launch's output, or through a request the frontend launches`() = runBlocking<Unit> {
    val dir = Project().dir
    // The shell writes its own pid ($$) into the file pid, so that pid can be compared with the
    // processId the answer reports.
    val command = RunInTerminalRequestArguments().apply { cwd = dir.path; args = arrayOf("sh", "-c", "echo \$\$ > pid") }
    val launch = LaunchEntity(UID.random(), UserEntity())
    val withParent = Peer()
    // With a parentOutput in the parameters and a launch step as the parent, the command runs in
    // that launch's output, and no request entity is needed.
    session(withParent, newSession(LaunchStepEntityWrapper(LaunchStepEntity(launch))), peerParameters(parentOutput = UID.random()))
    val inParent = withParent.client.runInTerminal(command).await().processId
    // The file may exist before the pid is written, so the wait also requires non-blank text.
    waitUntil { File(dir, "pid").let { it.exists() && it.readText().isNotBlank() } }
    assertEquals(inParent.toString(), File(dir, "pid").readText().trim())

    val peer = Peer()
    val console = session(peer)
    // apply changes the same arguments object, so the cwd and args from above are sent along with
    // the new title and env.
    val answer = peer.client.runInTerminal(command.apply { title = "tool"; env = mapOf("A" to "1") })
    // Without a parent output, the backend records the command as a request tied to this session
    // and waits for a frontend to run it.
    val request = withTimeout(10_000) { waitForNotNull { entities<DapTerminalRequestEntity>().singleOrNull { it.debugSessionEntity == console } } }
    assertEquals(listOf(dir.path, "tool", "1"), listOf(request.cwd.path.path, request.title, request.env["A"]))
    // the frontend's part: launch the command and tell the request
    val output = PtyOutputCollector(this)
    launch { output.execWithPty(request.args.first(), request.args.drop(1), request.cwd, request.env, Job()) }
    val frontendLaunch = LaunchEntity(UID.random(), UserEntity())
    change {
      // The pty output is registered under the launch's uid before launchEntity is set, so the
      // backend can find the process once it sees the launch.
      add(PtyOutputStateEntity<Unit>(frontendLaunch.launchUid, output))
      request.launchEntity = frontendLaunch
    }
    // The answer completes only after the frontend sets launchEntity, and its processId must be
    // the pty process's pid.
    assertEquals(output.processInfo.first { it.isNotEmpty() }.single().pid, withTimeout(10_000) { answer.await() }.processId)
    // After answering, the request entity is deleted.
    withTimeout(10_000) { waitFor { !request.exists() } }
  }

  @Test
  fun `debug console completions ask the adapter at the caret`() = runBlocking<Unit> {
    // Completions are asked only of an adapter that declares supportsCompletionsRequest.
    val peer = Peer { supportsCompletionsRequest = true }
    val session = session(peer)
    // Builds a document "ab" in an editor with the caret at offset 2, marks it as the given
    // session's console when one is passed, and asks the completion API for items there.
    suspend fun completeIn(console: DebugSessionEntity?): List<Any>? {
      val documentId = UID.random()
      change {
        val document = add(DocumentEntity(documentId, Text("ab")))
        add(MultiCaretEntity(add(EditorEntity(document)), documentId, MultiCaretData(mapOf(documentId to Caret(2)))))
        if (console != null) add(DebugConsoleDocumentEntity(documentId, console))
      }
      val options = CompletionOptions(SourcePosition(FileDescriptor.Document(documentId)))
      return Host.completionApi.getCompletionItems(Channel(), options)?.first()?.events
    }
    val item = completeIn(session)!!.filterIsInstance<CompletionItem.Basic>().single()
    // The adapter's start 1 comes back as insert offset 0.
    assertEquals(Triple("abc", "abc", 0), Triple(item.textValue, item.insertText, item.insertRangeStart))
    val asked = peer.completions.await()
    assertEquals(Triple("ab", 1, 3), Triple(asked.text, asked.line, asked.column))

    // A document that is no debug console gets no completions, and neither does the console of an
    // adapter without the capability.
    assertNull(completeIn(null))
    assertNull(completeIn(session(Peer())))
  }

  @Test
  fun `hover evaluates as watch where the adapter cannot hover`() = runBlocking<Unit> {
    val peer = Peer()
    val session = session(peer)
    // The frame id "1" parses as an integer, so the request reaches the adapter.
    val frame = DebugStackFrameId(UID.fromString("1"))
    api.evaluateText(session.debugSessionId, DebugSuspensionId(UID.random()), frame, DebugEvaluateContext.Hover, "x")
    // This Peer does not declare supportsEvaluateForHovers, so a hover evaluation is sent with the
    // watch context.
    assertEquals("watch", peer.evaluations.await().context)
  }
}
