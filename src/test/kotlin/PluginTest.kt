/*
 * Checks what loading DapWorkspacePlugin through Host provides: the debug, completion and project
 * roots APIs, root and document statuses from the roots hook, and the list of supported debuggers.
 * Root statuses and the debugger list must follow a DapDebugger entity registered later.
 */
import andel.text.Text
import fleet.api.ProjectRoot
import fleet.api.ProjectRootId
import fleet.api.ProjectRootStatus
import fleet.common.debug.DebugConsoleDocumentEntity
import fleet.common.document.DocumentEntity
import fleet.kernel.change
import fleet.plugins.dap.workspace.DapCompletionApi
import fleet.plugins.dap.workspace.DapDebugBackendService
import fleet.util.UID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class PluginTest {
  @Test
  fun `loading the plug-in serves its three APIs`() {
    assertIs<DapDebugBackendService>(Host.debugApi)
    assertIs<DapCompletionApi>(Host.completionApi)
    // The roots API's class is checked by its simple name only.
    assertEquals("DapProjectRootsHookApi", Host.rootsApi::class.simpleName)
  }

  @Test
  fun `project roots of a registered debugger's type are ready, and follow a later registration`() = runBlocking<Unit> {
    val dap = ProjectRoot(ProjectRootId(UID.random()), "c")
    val other = ProjectRoot(ProjectRootId(UID.random()), "roots-test")
    Host.rootsApi.openProjectRoots(listOf(dap, other))
    val statuses = Host.rootsApi.getProjectRootStatuses()
    val first = withTimeout(10_000) { statuses.first { it.statuses[dap.id] is ProjectRootStatus.Ready } }
    // A ready root of a debugger's type offers two APIs, by this assertion.
    assertEquals(2, (first.statuses[dap.id] as ProjectRootStatus.Ready).apis.size)
    assertEquals(ProjectRootStatus.Ignored, first.statuses[other.id])

    // This debugger's tag label is its id, "roots-test", which matches the other root's label and
    // turns that root Ready; its launch is never called.
    TestDebugger("roots-test") { error("not started") }.register()
    withTimeout(10_000) { statuses.first { it.statuses[other.id] is ProjectRootStatus.Ready } }
  }

  @Test
  fun `the debug console documents are the ones the workspace serves`() = runBlocking<Unit> {
    val console = UID.random()
    val plain = UID.random()
    change {
      add(DocumentEntity(console, Text("")))
      // A console with no session is still served.
      add(DebugConsoleDocumentEntity(console, null))
      add(DocumentEntity(plain, Text("")))
    }
    val served = Host.rootsApi.getDocumentStatuses().documentStatusUpdates.first()
    assertTrue(console in served)
    assertTrue(plain !in served)
  }

  @Test
  fun `supported debuggers follow registrations`() = runBlocking<Unit> {
    val debuggers = Host.debugApi.getSupportedDebuggers()
    // GdbDebugger, added in Host's init, must be supported from the start.
    assertTrue(GdbDebugger.debuggerId in debuggers.first())
    val later = TestDebugger("supported-test") { error("not started") }.register()
    withTimeout(10_000) { debuggers.first { later.debuggerId in it } }
  }
}
