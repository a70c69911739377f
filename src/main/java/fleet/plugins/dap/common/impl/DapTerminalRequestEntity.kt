package fleet.plugins.dap.common.impl

import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.FileAddress
import fleet.common.debug.DebugSessionEntity
import fleet.common.run.api.LaunchEntity
import fleet.common.user.UserEntity

// A command that the adapter asks to run in a terminal, for the frontend to launch
class DapTerminalRequestEntity(
  changeScope: ChangeScope,
  val debugSessionEntity: DebugSessionEntity,
  val cwd: FileAddress,
  val title: String,
  val args: List<String>,
  val user: UserEntity?,
  val env: Map<String, String>,
) {
  // set by the frontend once it has launched the command
  var launchEntity: LaunchEntity? = null

  init {
    changeScope.add(this)
  }
}
