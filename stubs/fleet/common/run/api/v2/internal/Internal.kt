// Stands in for Fleet's API: a launch's PTY output and how to attach to it.
package fleet.common.run.api.v2.internal

import com.jetbrains.rhizomedb.entities
import fleet.common.run.api.PtyCommand
import fleet.rpc.core.RemoteApiDescriptor
import fleet.util.UID
import fleet.workspace.run.api.pty.PtyOutputCollector
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

interface EntityWithLazyLaunchEntityRef {
  val launchUid: UID

  companion object {
    fun byLaunchId(launchUid: UID) = entities(EntityWithLazyLaunchEntityRef::launchUid, launchUid)
  }
}

class PtyOutputStateEntity<T>(override val launchUid: UID, val ptyOutput: PtyOutputCollector) : EntityWithLazyLaunchEntityRef

interface AttachApiV2 {
  fun attach(ptyOutput: PtyOutputCollector, input: Flow<ByteArray>, offset: Long): Flow<List<PtyCommand>>

  companion object : RemoteApiDescriptor<AttachApiV2>
}

// The host's side: a PTY output reports the processes launched in it
object PtyAttachApi : AttachApiV2 {
  override fun attach(ptyOutput: PtyOutputCollector, input: Flow<ByteArray>, offset: Long) =
    ptyOutput.processInfo.map { processes -> processes.map { PtyCommand.ProcessLaunched(it.pid) } }
}
