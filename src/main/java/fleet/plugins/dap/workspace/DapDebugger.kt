package fleet.plugins.dap.workspace

import com.jetbrains.rhizomedb.entities
import fleet.common.fs.SharedProjectRootEntity
import fleet.protocol.debug.DebuggerId
import fleet.protocol.debug.ProcessAttachInfo
import java.io.InputStream
import java.io.OutputStream

// A running debug adapter: its output is read from inputStream, requests go to outputStream
class DebuggerSession(val inputStream: InputStream, val outputStream: OutputStream, val stop: () -> Unit)

// What a language plug-in registers (as an entity) to debug its project types over DAP
interface DapDebugger {
  val debuggerId: DebuggerId
  val projectRootTagLabels: List<String>

  suspend fun getProcessesToAttach(): Result<List<ProcessAttachInfo>>

  suspend fun launchDebuggerSession(projectRoot: SharedProjectRootEntity): Result<DebuggerSession>
}

val dapDebuggers: List<DapDebugger> get() = entities<DapDebugger>()

fun getDapDebugger(debuggerId: DebuggerId): DapDebugger? = dapDebuggers.find { it.debuggerId == debuggerId }
