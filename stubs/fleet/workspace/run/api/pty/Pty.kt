// Stands in for Fleet's API: commands run in a PTY output, here as plain processes.
package fleet.workspace.run.api.pty

import fleet.api.FileAddress
import fleet.common.run.api.LaunchEntity
import fleet.common.user.UserEntity
import fleet.util.UID
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runInterruptible

data class ProcessInfo(val pid: Int)

class PtyOutputCollector(scope: CoroutineScope) : CoroutineScope by scope {
  val processInfo = MutableStateFlow(emptyList<ProcessInfo>())
}

suspend fun PtyOutputCollector.execWithPty(command: String, arguments: List<String>, cwd: FileAddress, env: Map<String, String>, job: Job) {
  val builder = ProcessBuilder(listOf(command) + arguments).directory(File(cwd.path.path)).inheritIO()
  builder.environment().putAll(env)
  val process = builder.start()
  job.invokeOnCompletion { process.destroy() }
  processInfo.value += ProcessInfo(process.pid().toInt())
  runInterruptible(Dispatchers.IO) { process.waitFor() }
}

// The launch's output is where the process writes; here, the JVM's own
suspend fun <T> withPTYOutput(output: UID, launchEntity: LaunchEntity, initiator: UserEntity, body: suspend (PtyOutputCollector) -> T): T =
  coroutineScope { body(PtyOutputCollector(this)) }
