// Stands in for Fleet's API: run nodes, launches and their PTY commands.
package fleet.common.run.api

import com.jetbrains.rhizomedb.entity
import fleet.common.user.UserEntity
import fleet.util.UID

enum class ExecutionStatus { Running, Finished }

fun ExecutionStatus.isTerminal() = this == ExecutionStatus.Finished

class RunNodeEntity(val parent: RunNodeEntity?) {
  val standardOutput = StringBuffer()
}

fun RunNodeEntity.getRoot(): RunNodeEntity = parent?.getRoot() ?: this

class RunRequestEntity(val runNode: RunNodeEntity, val requestor: UserEntity)

fun requestEntity(root: RunNodeEntity): RunRequestEntity? = entity(RunRequestEntity::runNode, root)

class LaunchEntity(val launchUid: UID, val initiator: UserEntity)

class LaunchStepEntity(val launchEntity: LaunchEntity)

sealed interface PtyCommand {
  data class ProcessLaunched(val pid: Int) : PtyCommand
}
