// Stands in for Fleet's API: what a debug session runs under.
package fleet.common.debug.v2

import fleet.common.run.api.ExecutionStatus
import fleet.common.run.api.LaunchStepEntity
import fleet.common.run.api.RunNodeEntity

sealed class DebugSessionParentEntity {
  var status = ExecutionStatus.Running
}

class RunNodeEntityWrapper(val runNodeEntity: RunNodeEntity) : DebugSessionParentEntity()

class LaunchStepEntityWrapper(val launchStepEntity: LaunchStepEntity) : DebugSessionParentEntity()

class AdhocDebugSessionEntity : DebugSessionParentEntity()
